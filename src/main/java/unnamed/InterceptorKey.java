/*
 * The key every dispatcher (the context's interceptor) is stored under.
 */
package unnamed;

public final class InterceptorKey implements ContextKey {
    public static final InterceptorKey KEY = new InterceptorKey();
}
