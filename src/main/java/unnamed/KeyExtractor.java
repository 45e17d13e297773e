/*
 * Maps an object to the key it is sorted or grouped by.
 */
package unnamed;

public interface KeyExtractor {
    Object extract(Object item);
}
