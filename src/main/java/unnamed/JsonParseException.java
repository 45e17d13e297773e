/*
 * A checked error for text that is not valid JSON or not valid UTF-8; the message names the fault.
 */
package unnamed;

public final class JsonParseException extends Exception {
    public JsonParseException(String message) {
        super(message);
    }
}
