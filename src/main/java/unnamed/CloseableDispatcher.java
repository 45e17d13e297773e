/*
 * Abstract base for dispatchers that also implement Closeable; it adds no members of its own.
 */
package unnamed;

import java.io.Closeable;

public abstract class CloseableDispatcher extends BaseDispatcher implements Closeable {
    static {
        // Forces initialization of the interceptor key, which every dispatcher is stored under.
        InterceptorKey.KEY.getClass();
    }
}
