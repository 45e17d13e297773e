/*
 * The parsed head of one HTTP request: the request line, the path (the target before '?') and the
 * headers, keyed by lower-cased name, with repeated headers joined by ", ".
 */
package unnamed;

import java.util.HashMap;

public final class RequestHead {
    public final String method;
    public final String target;
    public final String path;
    public final String version;
    public final HashMap headers;

    public RequestHead(String method, String target, String path, String version, HashMap headers) {
        this.method = method;
        this.target = target;
        this.path = path;
        this.version = version;
        this.headers = headers;
    }
}
