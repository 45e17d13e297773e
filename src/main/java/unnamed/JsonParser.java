/*
 * Parses JSON text by recursive descent over one input string, with pos as the cursor that every
 * method reads and advances. parseValue skips whitespace, dispatches on the next character and
 * recurses into object and array members at one more level of depth; strings go through
 * parseString and keywords through expectLiteral. Objects keep key order in a LinkedHashMap, and
 * numbers carry a double plus, for plain integers, a Long. Each error is a JsonParseException, and
 * parseValue stops right after the value it read, leaving any trailing text at pos.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class JsonParser {

    public final String input;
    /**
     * Starts at 0 and only moves forward; after a failed parse it points near the offending
     * character.
     */
    public int pos;

    public JsonParser(String input) {
        super();
        this.input = input;
    }

    public final boolean atEnd() {
        return pos >= input.length();
    }

    /**
     * Callers have already matched the first character, so this checks the whole word; "nul"
     * fails, while "trueX" succeeds and leaves pos on the X.
     */
    public final void expectLiteral(String literal, JsonValue value) throws JsonParseException {
        if (!input.startsWith(literal, pos)) throw new JsonParseException("invalid literal");
        pos += literal.length();
    }

    public final String parseString() throws JsonParseException {
        // Requires pos to be on the opening quote, which this skips; on return pos is just past
        // the closing quote.
        pos++;
        StringBuilder builder = new StringBuilder();

        while (true) {
            if (atEnd()) throw new JsonParseException("unterminated string");
            char c = input.charAt(pos);
            pos++;
            switch (c) {
                case '"':
                    return builder.toString();
                case '\\':
                    if (atEnd()) throw new JsonParseException("unterminated escape");
                    char escape = input.charAt(pos);
                    pos++;

                    switch (escape) {
                        case '"':
                            c = '"';
                            break;
                        case '\\':
                            c = '\\';
                            break;
                        case '/':
                            c = '/';
                            break;
                        case 'b':
                            c = '\b';
                            break;
                        case 'f':
                            c = '\f';
                            break;
                        case 'n':
                            c = '\n';
                            break;
                        case 'r':
                            c = '\r';
                            break;
                        case 't':
                            c = '\t';
                            break;
                        case 'u':
                            if (pos + 4 > input.length()) throw new JsonParseException("truncated \\u escape");
                            int code = 0;

                            for (int i = 0; i < 4; i++) {
                                int digit = Character.digit(input.charAt(pos), 16);
                                if (digit < 0) throw new JsonParseException("invalid \\u escape");
                                code = (code * 16) + digit;
                                pos++;
                            }

                            c = (char) code;
                            if (Character.isHighSurrogate(c)) {
                                // The low half is only looked ahead at, and pos is not moved until
                                // the pair is confirmed, so a failure reports from the high
                                // surrogate.
                                int low = -1;

                                // a high surrogate must be followed by a complete \\uXXXX low surrogate
                                if (input.startsWith("\\u", pos) && pos + 6 <= input.length()) {
                                    low = 0;

                                    for (int i = 0; i < 4; i++) {
                                        int digit = Character.digit(input.charAt(pos + 2 + i), 16);
                                        if (digit < 0) {
                                            low = -1;
                                            break;
                                        }
                                        low = (low * 16) + digit;
                                    }
                                }

                                if (low < 0 || !Character.isLowSurrogate((char) low)) throw new JsonParseException("unpaired high surrogate");
                                pos += 6;
                                builder.append(c).append((char) low);
                                // continue bypasses the single append below, since both halves
                                // were already added.
                                continue;
                            }

                            // A low surrogate with no high surrogate before it is rejected, so the
                            // output never holds a lone half.
                            if (Character.isLowSurrogate(c)) throw new JsonParseException("unpaired low surrogate");
                            break;
                        default:
                            throw new JsonParseException("invalid escape '\\" + escape + "'");
                    }
                    builder.append(c);
                    break;
                default:
                    // Raw characters below 32, such as a literal tab or newline, must be escaped
                    // inside a string.
                    if (c < 32) throw new JsonParseException("unescaped control character");
                    builder.append(c);
            }
        }
    }

    public final JsonValue parseValue(int depth) {
        try {
            // Each object or array member is parsed at depth + 1, so nesting is bounded and a deep
            // input fails cleanly rather than recursing without limit.
            if (depth > 64) throw new JsonParseException("nesting too deep");
            skipWhitespace();
            if (atEnd()) throw new JsonParseException("unexpected end of input");
            char c = input.charAt(pos);

            switch (c) {
                case '{':
                    pos++;
                    LinkedHashMap<String, JsonValue> map = new LinkedHashMap<>();
                    skipWhitespace();

                    // The empty case is handled separately so that "{}" is accepted but "{,}" and
                    // a trailing comma before '}' are not.
                    if (!atEnd() && input.charAt(pos) == '}') {
                        pos++;
                        return new JsonObject(map);
                    }

                    while (true) {
                        skipWhitespace();

                        if (atEnd() || input.charAt(pos) != '"') throw new JsonParseException("expected object key");
                        String key = parseString();
                        skipWhitespace();

                        if (atEnd() || input.charAt(pos) != ':') throw new JsonParseException("expected ':'");
                        pos++;
                        JsonValue value = parseValue(depth + 1);
                        // The duplicate check runs after the value is parsed, so a repeated key
                        // fails only once its whole value has been read.
                        if (map.containsKey(key)) throw new JsonParseException("duplicate key");
                        map.put(key, value);
                        skipWhitespace();

                        if (atEnd()) throw new JsonParseException("unterminated object");
                        char separator = input.charAt(pos);

                        switch (separator) {
                            case ',':
                                pos++;
                                break;
                            case '}':
                                pos++;
                                return new JsonObject(map);
                            default:
                                throw new JsonParseException("expected ',' or '}'");
                        }
                    }
                case '[':
                    pos++;
                    ArrayList<JsonValue> array = new ArrayList<>();
                    skipWhitespace();

                    if (!atEnd() && input.charAt(pos) == ']') {
                        pos++;
                        return new JsonArray(array);
                    }

                    while (true) {
                        // Each element parses at depth + 1, and after it only ',' or ']' may
                        // follow, so "[1,]" fails in the nested call.
                        array.add(parseValue(depth + 1));
                        skipWhitespace();
                        if (atEnd()) throw new JsonParseException("unterminated array");
                        char separator = input.charAt(pos);

                        switch (separator) {
                            case ',':
                                pos++;
                                break;
                            case ']':
                                pos++;
                                return new JsonArray(array);
                            default:
                                throw new JsonParseException("expected ',' or ']'");
                        }
                    }
                case 'f':
                    expectLiteral("false", JsonValue.FALSE);
                    return JsonValue.FALSE;
                case 'n':
                    expectLiteral("null", JsonNull.INSTANCE);
                    return JsonNull.INSTANCE;
                case 't':
                    expectLiteral("true", JsonValue.TRUE);
                    return JsonValue.TRUE;
                case '"':
                    return new JsonString(parseString());
                case '-':
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    // A number is scanned as optional '-', integer digits, optional fraction and
                    // optional exponent; "-0.5e+3" passes all four steps.
                    int start = pos;
                    String token;
                    if (!atEnd() && input.charAt(pos) == '-') pos++;
                    // A lone "-" at the end of input is reported as truncated, while "-a" reaches
                    // the digit check and is reported as invalid.
                    if (atEnd()) throw new JsonParseException("truncated number");
                    int digits = 0;

                    while (pos < input.length()) {
                        char d = input.charAt(pos);
                        if (d >= '0' && d <= '9') {
                            pos++;
                            digits++;
                        } else break;
                    }

                    if (digits == 0) throw new JsonParseException("invalid number");
                    int intStart = input.charAt(start) == '-' ? start + 1 : start;
                    // A leading zero is allowed only when it is the only integer digit: "0" and
                    // "-0" pass, "012" and "-012" fail.
                    if (input.charAt(intStart) == '0' && digits > 1) throw new JsonParseException("leading zero");
                    // true when the number has neither a fraction nor an exponent
                    boolean isInteger;

                    if (!atEnd() && input.charAt(pos) == '.') {
                        isInteger = false;
                        pos++;
                        int fraction = 0;

                        while (pos < input.length()) {
                            char d = input.charAt(pos);
                            if (d >= '0' && d <= '9') {
                                pos++;
                                fraction++;
                            } else break;
                        }

                        if (fraction == 0) throw new JsonParseException("invalid number");
                    } else isInteger = true;

                    // Either an exponent or a fraction makes the number non-integer, so "1e3" gets
                    // no Long even though its value is whole.
                    if (!atEnd() && (input.charAt(pos) == 'e' || input.charAt(pos) == 'E')) {
                        isInteger = false;
                        pos++;
                        // The exponent sign is optional, but at least one digit must follow, so
                        // "1e+" fails.
                        if (!atEnd() && (input.charAt(pos) == '+' || input.charAt(pos) == '-')) pos++;
                        int exp = 0;

                        while (pos < input.length()) {
                            char d = input.charAt(pos);
                            if (d >= '0' && d <= '9') {
                                pos++;
                                exp++;
                            } else break;
                        }

                        if (exp == 0) throw new JsonParseException("invalid number");
                    }

                    switch (token = input.substring(start, pos)) {
                        case "NaN":
                        case "Infinity":
                        case "-Infinity":
                            throw new JsonParseException("non-finite number");
                        default: {
                            Double optional = NumberParser.parseDoubleOrNull(token);
                            if (optional == null) throw new JsonParseException("invalid number");
                            double d = optional;
                            // A token that passes the grammar can still overflow a double, for
                            // example "1e400"; that infinite result is rejected.
                            if (Double.isInfinite(d) || Double.isNaN(d)) throw new JsonParseException("non-finite number");
                            Long integer = null;
                            // The Long is attempted only for integer tokens whose double lies
                            // within the long range; "42" may carry one, "42.0" always has null.
                            if (isInteger && !Double.isInfinite(d) && d >= Long.MIN_VALUE && d <= Long.MAX_VALUE) integer = kotlin.text.StringsKt.toLongOrNull(token);
                            return new NumValue(d, integer);
                        }
                    }
                default:
                    throw new JsonParseException("unexpected character '" + c + "'");
            }
        } catch (Throwable thrown) {
            // Rethrows the same exception object unchecked, so callers see JsonParseException even
            // though parseValue declares none; errors from nested calls pass through each level
            // unchanged.
            throw sneakyThrow(thrown);
        }
    }

    public final void skipWhitespace() {
        while (pos < input.length()) {
            char c = input.charAt(pos);
            // Only the four JSON whitespace characters are skipped; others, such as a form feed,
            // stop the scan and are then rejected by the caller's check.
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') pos++;
            else return;
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original throwable escapes unwrapped and
        // the return type only lets callers write "throw".
        throw (T) thrown;
    }
}
