/*
 * Subclass of RandomBase that adds no members of its own.
 */
package unnamed;

public final class ThreadLocalRandomProvider extends RandomBase {
}
