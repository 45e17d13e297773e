/*
 * A configuration object; standard is the shared default instance that ConfigDefaults publishes.
 */
package unnamed;

public final class Config {
    public static final Config standard = new Config();
}
