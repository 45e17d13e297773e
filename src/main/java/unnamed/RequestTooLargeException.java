/*
 * Thrown when an HTTP request head does not fit in the size limit.
 */
package unnamed;

import java.io.IOException;

public final class RequestTooLargeException extends IOException {

    public RequestTooLargeException() {
    }
}
