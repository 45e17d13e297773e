/*
 * A ContextMap that also exposes a ContextKey through getKey.
 */
package unnamed;

public interface KeyedEntry extends ContextMap {
    ContextKey getKey();
}
