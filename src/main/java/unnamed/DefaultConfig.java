/*
 * Subclass of Base that adds no members of its own.
 */
package unnamed;

public final class DefaultConfig extends Base {
}
