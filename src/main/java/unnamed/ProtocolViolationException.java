/*
 * Thrown when a WebSocket text message is not valid UTF-8 (close code 1007).
 */
package unnamed;

public final class ProtocolViolationException extends Exception {

    public ProtocolViolationException() {
    }
}
