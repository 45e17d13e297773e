/*
 * Publishes Config.standard as defaults.
 */
package unnamed;

public abstract class DefaultConfig2 {
    public static final Config defaults;

    static {
        defaults = Config.standard;
    }
}
