/*
 * A JSON object value: its members in a map, kept in the order the map gives. Compares by the map,
 * and its text form is the compact JSON serialisation.
 */
package unnamed;

import java.util.Map;

public final class JsonObject extends JsonValue {
    public final Map<String, JsonValue> map;

    public JsonObject(Map<String, JsonValue> map) {
        this.map = map;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return other instanceof JsonObject && map.equals(((JsonObject) other).map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return CodeUtils.serialize(this);
    }
}
