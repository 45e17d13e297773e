/*
 * Computes its value once, on first use, under a lock; a null result is cached too.
 */
package unnamed;

public final class SafeLazy {
    private static final Object UNSET = new Object();

    private Task initializer;

    private volatile Object value = UNSET;

    public SafeLazy(Task initializer) {
        this.initializer = initializer;
    }

    public Object getValue() {
        Object v = value;
        if (v != UNSET) {
            return v;
        }
        synchronized (this) {
            if (value == UNSET) {
                value = initializer.call();
                initializer = null;
            }
            return value;
        }
    }
}
