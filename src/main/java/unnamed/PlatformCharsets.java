/*
 * Resolves charsets once, at class initialization: the platform default and, if the runtime
 * supports it, SJIS.
 */
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

public abstract class PlatformCharsets {
    public static final Charset defaultCharset = Charset.defaultCharset();
    public static final Charset sjis;

    static {
        Charset charset2;
        Charset charset3;
        try {
            // An unsupported name leaves sjis null instead of failing class initialization, so
            // callers must check it for null before use.
            charset2 = Charset.forName("SJIS");
        } catch (UnsupportedCharsetException e) {
            charset2 = null;
        }
        sjis = charset2;
        try {
            Charset.forName("GB2312");
        } catch (UnsupportedCharsetException e) {
        }
        try {
            charset3 = Charset.forName("EUC_JP");
        } catch (UnsupportedCharsetException e) {
            charset3 = null;
        }
        Charset sjisCharset = sjis;
        if ((sjisCharset == null || !sjisCharset.equals(defaultCharset)) && charset3 != null) {
            charset3.equals(defaultCharset);
        }
    }
}
