/*
 * A JSON string value that compares by its contents. Its text form shows the raw value without
 * quotes or escaping.
 */
package unnamed;

public final class JsonString extends JsonValue {
    public final String value;

    public JsonString(String value) {
        this.value = value;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof JsonString) {
            return CodeUtils.areEqual(this.value, ((JsonString) other).value);
        }
        return false;
    }

    public int hashCode() {
        // hashCode dereferences value, so it needs a non-null value.
        return this.value.hashCode();
    }

    public String toString() {
        return "Str(value=" + this.value + ")";
    }
}
