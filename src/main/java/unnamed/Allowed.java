/*
 * The "allowed" outcome of the hello rate-limit decision; Banned is the other outcome. There is
 * one shared instance, compared by identity.
 */
package unnamed;

public final class Allowed extends CodeUtils {
    public static final Allowed INSTANCE = new Allowed();

    private Allowed() {
    }
}
