/*
 * The context with no elements: lookups find nothing, folding returns the initial value and
 * removing a key returns the same empty context.
 */
package unnamed;

public final class EmptyContext implements CoroutineContext {
    public static final EmptyContext INSTANCE = new EmptyContext();

    @Override
    public <E extends KeyedEntry> E get(ContextKey key) {
        return null;
    }

    @Override
    public <R> R fold(R initial, FoldFunction operation) {
        return initial;
    }

    @Override
    public CoroutineContext minusKey(ContextKey key) {
        return this;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        return "EmptyCoroutineContext";
    }
}
