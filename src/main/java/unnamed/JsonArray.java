/*
 * A JSON array value holding its elements in order; compares by the element list.
 */
package unnamed;

import java.util.List;

public final class JsonArray extends JsonValue {
    public final List<JsonValue> items;

    public JsonArray(List<JsonValue> items) {
        this.items = items;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return other instanceof JsonArray && items.equals(((JsonArray) other).items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }
}
