/*
 * Publishes Config.standard as defaults. It first reads ConfigSource and ConfigLimits, which
 * initializes those classes.
 */
package unnamed;

public abstract class DefaultConfig2 {
    public static final Config defaults;

    static {
        // Reads the source and limit holders before taking the shared config.
        ConfigSource source = ConfigSource.instance;
        int limit = ConfigLimits.value;
        defaults = Config.standard;
    }
}
