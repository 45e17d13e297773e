/*
 * Base of the string helpers, holding the prefix check.
 */
package unnamed;

public abstract class StringUtils {

    public static boolean hasPrefix(String s, String prefix) {
        return s.startsWith(prefix);
    }
}
