/*
 * A JSON boolean; JsonValue.TRUE and JsonValue.FALSE are the shared instances. Compares by value.
 */
package unnamed;

public final class JsonBoolean extends JsonValue {
    public final boolean value;

    public JsonBoolean(boolean value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JsonBoolean && value == ((JsonBoolean) other).value;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(value);
    }
}
