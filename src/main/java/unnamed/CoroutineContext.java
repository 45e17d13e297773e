/*
 * An immutable, keyed set of context elements: look one up by its key, fold over all of them from
 * the leftmost, or get a copy without the element under a key.
 */
package unnamed;

public interface CoroutineContext {
    <E extends KeyedEntry> E get(ContextKey key);

    <R> R fold(R initial, FoldFunction operation);

    CoroutineContext minusKey(ContextKey key);
}
