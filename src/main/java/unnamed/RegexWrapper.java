/*
 * Compiles a regular expression once, at construction, and gives back its source text as the
 * string form.
 */
package unnamed;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * A small serializable holder for a compiled pattern.
 */
public final class RegexWrapper implements Serializable {
    public final Pattern pattern;

    /**
     * An invalid expression throws PatternSyntaxException here.
     */
    public RegexWrapper(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    @Override public String toString() {
        String pattern = this.pattern.toString();
        return pattern;
    }
}
