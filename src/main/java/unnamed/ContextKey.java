/*
 * Marker for the key a context element is stored under; keys are compared by equality.
 */
package unnamed;

public interface ContextKey {
}
