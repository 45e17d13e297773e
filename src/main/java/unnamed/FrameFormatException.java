/*
 * Thrown when a WebSocket frame breaks the framing rules (close code 1002).
 */
package unnamed;

public final class FrameFormatException extends Exception {

    public FrameFormatException() {
    }
}
