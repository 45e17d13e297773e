/*
 * Publishes Config.standard as defaults.
 */
package unnamed;

public abstract class ConfigDefaults {
    public static final Config defaults;

    static {
        defaults = Config.standard;
    }
}
