/*
 * The schema registry of one message channel (kind 1: text messages, kind 0: binary tile frame
 * headers), plus the binary tile frame's constants: the 4 magic bytes it starts with and the
 * reader for its integer header fields.
 */
package unnamed;

import java.util.LinkedHashMap;

public final class MessageSchema {
    /**
     * The first 4 bytes of every binary tile frame, "QBXT" in ASCII; the controller page writes
     * the same bytes.
     */
    public static final byte[] HEADER_BYTES = {'Q', 'B', 'X', 'T'};

    public final SchemaValidator validator;

    /**
     * Parses every schema document up front, so a broken one fails here. Both channels get the
     * whole map; the kind only tells them apart at the call site.
     */
    public MessageSchema(LinkedHashMap<String, String> schemas, byte kind) {
        this.validator = new SchemaValidator(schemas);
    }

    /**
     * The value of key if it is an integer number within int range, else null.
     */
    public static Integer getInt(JsonObject o, String key) {
        JsonValue v = o.map.get(key);
        if (!(v instanceof NumValue)) {
            return null;
        }
        Long integer = ((NumValue) v).integer;
        if (integer == null || integer < Integer.MIN_VALUE || integer > Integer.MAX_VALUE) {
            return null;
        }
        return (int) integer.longValue();
    }
}
