/*
 * String search and split helpers that work on any CharSequence and take fast paths through String
 * methods when they can. indexOfString and indexOfAnyChar try start positions one by one,
 * comparing characters through regionMatchesChars or CharsKt.equals and optionally ignoring
 * case, while lastIndexOfChar scans backwards. The split functions build on these searches; the
 * remaining helpers trim text, cut it before or after a character, or take a prefix. Most
 * functions begin with getClass() calls, which fail fast with NullPointerException on a null
 * argument.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class StringsKt extends StringUtils {

    public static boolean containsChar(CharSequence sequence, char c) {
        sequence.getClass();
        // The whole sequence is searched; the result is true when c occurs anywhere in it.
        return indexOfChar(sequence, c, 2) >= 0;
    }

    public static boolean containsString(String text, String other) {
        text.getClass();
        return indexOfString(text, other, 0, false) >= 0;
    }

    public static final int indexOfString(CharSequence sequence, String string, int startIndex, boolean ignoreCase) {
        sequence.getClass();
        string.getClass();
        // A case-sensitive search in a String goes straight to String.indexOf, which handles
        // negative and out-of-range start indexes itself.
        if (!ignoreCase && (sequence instanceof String)) {
            return ((String) sequence).indexOf(string, startIndex);
        }
        int length = sequence.length();
        // Otherwise every start position from max(startIndex, 0) up to indices.last is tried in
        // turn. A candidate where the needle would run past the end fails to match. Example:
        // searching "ABcab" for "ca" with ignoreCase gives 2.
        int first = startIndex < 0 ? 0 : startIndex;
        IntProgression indices = new IntProgression(first, length, 1);
        int last = indices.last;
        if (first <= last) {
            while (true) {
                if (sequence instanceof String) {
                    String text = (String) sequence;
                    int regionLength = string.length();
                    string.getClass();
                    if (!ignoreCase ? string.regionMatches(0, text, first, regionLength) : string.regionMatches(ignoreCase, 0, text, first, regionLength)) {
                        return first;
                    }
                } else if (regionMatchesChars(string, 0, sequence, first, string.length(), ignoreCase)) {
                    return first;
                }
                if (first == last) {
                    return -1;
                }
                first++;
            }
        } else {
            return -1;
        }
    }

    public static int indexOfChar(CharSequence sequence, char c, int startIndex) {
        sequence.getClass();
        if (!(sequence instanceof String)) {
            // Non-String sequences use the general scan from index 0.
            return indexOfAnyChar(sequence, new char[]{c}, 0, false);
        }
        return ((String) sequence).indexOf(c, 0);
    }

    public static final int indexOfAnyChar(CharSequence sequence, char[] chars, int startIndex, boolean ignoreCase) {
        sequence.getClass();
        // A single case-sensitive char in a String uses String.indexOf.
        if (!ignoreCase && chars.length == 1 && (sequence instanceof String)) {
            char single = chars[0];
            return ((String) sequence).indexOf(single, startIndex);
        }
        // A negative start is clamped to 0, and an empty sequence or a start past the end returns
        // -1. Example: "xyz" with chars {'z','y'} returns 1, the first position holding either of
        // them.
        if (startIndex < 0) {
            startIndex = 0;
        }
        int last = sequence.length() - 1;
        if (startIndex <= last) {
            while (true) {
                char charAt = sequence.charAt(startIndex);
                for (char c : chars) {
                    if (kotlin.text.CharsKt.equals(c, charAt, ignoreCase)) {
                        return startIndex;
                    }
                }
                if (startIndex == last) {
                    return -1;
                }
                startIndex++;
            }
        }
        return -1;
    }

    public static int lastIndexOfChar(CharSequence sequence, char c) {
        sequence.getClass();
        // The backward search starts from the last index, so an empty sequence starts at -1 and
        // returns -1.
        int startIndex = sequence.length() - 1;
        sequence.getClass();
        if (!(sequence instanceof String)) {
            char[] chars = {c};
            if (!(sequence instanceof String)) {
                // Non-String input is scanned from the end towards 0 with an exact, case-sensitive
                // comparison.
                int offset = sequence.length() - 1;
                if (startIndex > offset) {
                    startIndex = offset;
                }
                int i = startIndex;
                while (-1 < i) {
                    char charAt = sequence.charAt(i);
                    for (char candidate : chars) {
                        if (kotlin.text.CharsKt.equals(candidate, charAt, false)) {
                            return i;
                        }
                    }
                    i--;
                }
                return -1;
            }
            char single = chars[0];
            return ((String) sequence).lastIndexOf(single, startIndex);
        }
        return ((String) sequence).lastIndexOf(c, startIndex);
    }

    public static final boolean regionMatchesChars(CharSequence sequence, int thisOffset, CharSequence other, int otherOffset, int length, boolean ignoreCase) {
        sequence.getClass();
        other.getClass();
        // Negative offsets, or offsets that would let the region run past either sequence, return
        // false before any charAt, so no index exception occurs. A zero length with valid offsets
        // matches.
        if (otherOffset < 0 || thisOffset < 0 || thisOffset > sequence.length() - length || otherOffset > other.length() - length) {
            return false;
        }
        for (int index = 0; index < length; index++) {
            if (!kotlin.text.CharsKt.equals(sequence.charAt(thisOffset + index), other.charAt(otherOffset + index), ignoreCase)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops a trailing ".txt" from `name`. Names without the suffix are returned unchanged.
     */
    public static String stripTxtExtension(String name) {
        // The check is case-sensitive: "notes.txt" becomes "notes", but "notes.TXT" is unchanged.
        return name.endsWith(".txt") ? name.substring(0, name.length() - 4) : name;
    }

    public static final List splitByString(CharSequence sequence, String delimiter) {
        // Pieces between matches are collected left to right, empty ones included, and the text
        // after the last match is always added. Example: "a,,b" split by "," gives ["a", "", "b"],
        // and "a," gives ["a", ""].
        int index = indexOfString(sequence, delimiter, 0, false);
        if (index != -1) {
            ArrayList result = new ArrayList(10);
            int lastStart = 0;
            do {
                result.add(sequence.subSequence(lastStart, index).toString());
                lastStart = delimiter.length() + index;
                index = indexOfString(sequence, delimiter, lastStart, false);
            } while (index != -1);
            result.add(sequence.subSequence(lastStart, sequence.length()).toString());
            return result;
        }
        // Without any match, the result is a one-element list holding the whole text.
        return Collections.singletonList(sequence.toString());
    }

    public static List splitByChars(CharSequence sequence, char[] chars) {
        sequence.getClass();
        if (chars.length == 1) {
            // A single delimiter char reuses the string split.
            return splitByString(sequence, String.valueOf(chars[0]));
        }
        MatchSequence splitter = new MatchSequence(sequence, new FunctionAdapter(chars, (byte) 2));
        ArrayList result = new ArrayList(10);
        MatchIterator it = new MatchIterator(splitter);
        while (it.hasNext()) {
            IntProgression range = it.next();
            // Ranges include their last index, hence the + 1 for subSequence.
            result.add(sequence.subSequence(range.first, range.last + 1).toString());
        }
        return result;
    }

    public static String substringAfterLastSlash(String name) {
        // Example: "a/b/c.txt" gives "c.txt", "a/" gives an empty string, and a name without a
        // slash is returned as is.
        int index = lastIndexOfChar(name, '/');
        if (index == -1) {
            return name;
        }
        index++;
        return name.substring(index, name.length());
    }

    /**
     * Returns the part of `str` before the first occurrence of `delimiter`, or `str`
     * itself when the delimiter is absent.
     */
    public static String substringBeforeChar(String str, char delimiter) {
        str.getClass();
        str.getClass();
        // indexOfChar searches from the start of str, so the first occurrence wins: "k=v=w" with
        // '=' gives "k".
        int index = indexOfChar(str, delimiter, 6);
        if (index == -1) {
            return str;
        }
        return str.substring(0, index);
    }

    public static String takeFirstChars(int n, String s) {
        s.getClass();
        if (n >= 0) {
            int length = s.length();
            // n is clamped to the length, so takeFirstChars(10, "abc") returns "abc".
            return s.substring(0, n > length ? length : n);
        }
        // A negative n is reported through throwIllegalArgument; the null return is only reached
        // if that call returns.
        TypedHandler.throwIllegalArgument("Requested character count ", n, " is less than zero.");
        return null;
    }

    /**
     * Removes leading and trailing characters that are whitespace or space characters.
     */
    public static CharSequence trimWhitespace(String input) {
        input.getClass();
        int endIndex = input.length() - 1;
        int startIndex = 0;
        boolean startFound = false;
        while (startIndex <= endIndex) {
            char it = input.charAt(!startFound ? startIndex : endIndex);
            boolean match = Character.isWhitespace(it) || Character.isSpaceChar(it);
            if (!startFound) {
                if (!match) {
                    startFound = true;
                    continue;
                }
                startIndex++;
                continue;
            }
            if (!match) {
                break;
            }
            endIndex--;
        }
        // An all-blank or empty input leaves startIndex at endIndex + 1 and yields an empty
        // sequence; for "  " that is subSequence(2, 2).
        return input.subSequence(startIndex, endIndex + 1);
    }
}
