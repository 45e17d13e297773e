/*
 * A CoroutineContext that also exposes a ContextKey through getKey.
 */
package unnamed;

public interface KeyedEntry extends CoroutineContext {
    ContextKey getKey();
}
