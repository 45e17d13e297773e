/*
 * Holds shared Charset constants for UTF-8, US-ASCII and ISO-8859-1, looked up once when the class
 * initializes.
 */
package unnamed;

import java.nio.charset.Charset;

public abstract class Charsets2 {
    public static final Charset UTF_8 = Charset.forName("UTF-8");
    public static final Charset US_ASCII = Charset.forName("US-ASCII");
    public static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

    static {
        Charset.forName("UTF-16");
        Charset.forName("UTF-16BE");
        Charset.forName("UTF-16LE");
    }
}
