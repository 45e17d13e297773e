/*
 * Holds one of three unrelated kinds of state, chosen by the constructor and recorded in kind, and
 * each of the three generic fields stores a different type per kind. Kind 0 turns a parent-linked
 * chain of EncodedSegment nodes into an ordered Token list for a QR code, adding ECI and FNC1
 * tokens, then settles on the smallest Version in the input's size class whose capacity holds the
 * bits that encodedLength counts. Kind 2 keeps schema texts by id, parses each once into a shared
 * IdentifiedRequest, and validate checks a JSON value against such a schema, following references
 * across documents and returning path-prefixed error messages. Kind 1 keeps a deque of timestamps
 * and a map of SampleRecord values that pruneTimes and evictExpired trim on a 60-second window.
 * Instance methods that read the fields cast them to the types one kind stores, so calling them on
 * an instance of another kind fails with a ClassCastException.
 */
package unnamed;

import com.google.zxing.qrcode.decoder.Mode;
import com.google.zxing.qrcode.decoder.Version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.collections.ArrayDeque;

public final class SchemaValidator {

    /**
     * Tag set by the constructor used: 0 for the segment constructor, 1 for the no-argument one, 2
     * for the schema map; toString switches on it.
     */
    public final byte kind;

    /**
     * Kind 0: ArrayList of Token in encoding order; kind 2: the map from schema id to schema text;
     * kind 1: a TypedHandler.
     */
    public final java.lang.Object entries;

    /**
     * Kind 0: the chosen Version; kind 2: ConcurrentHashMap of parsed schemas by id; kind 1:
     * HashMap whose values are SampleRecord.
     */
    public final java.lang.Object cache;

    /**
     * Kind 0: the QrEncoder; kind 2: ConcurrentHashMap from pattern text to RegexWrapper; kind 1:
     * ArrayDeque of request timestamps in milliseconds.
     */
    public final java.lang.Object patterns;

    /**
     * The chain is walked from its last segment back through parent links, so every token is
     * inserted at index 0 to end up in forward order; sizing accumulates segment lengths across a
     * run of same-mode segments.
     */
    public SchemaValidator(QrEncoder qrEncoder, Version codeTable, EncodedSegment encodedSegment) {
        kind = 0;
        patterns = qrEncoder;
        entries = new ArrayList<Token>();
        EncodedSegment segment = encodedSegment;
        int sizing = 0;
        boolean hasEci = false;
        // walk the segment chain from the end, prepending tokens
        while (segment != null) {
            int len = segment.width;
            sizing += segment.length;
            EncodedSegment parent = segment.parent;
            Mode mode = segment.type;
            // An ECI is needed when a first BYTE segment has a nonzero width, or when a segment's
            // width differs from its parent's width.
            boolean fresh = mode == Mode.BYTE && parent == null && len != 0 || parent != null && len != parent.width;
            hasEci = hasEci || fresh;
            // A token is emitted only at the first segment of a run, where the parent is absent or
            // has another mode, so a run merges into one token. Example: BYTE length 3 followed by
            // BYTE length 2 with equal widths yields one token at the first offset with sizing 5.
            if ((parent == null || parent.type != mode) || fresh) {
                ((ArrayList<Token>) entries).add(0, new Token(this, mode, segment.offset, len, sizing));
                sizing = 0;
            }
            // Added after the mode token, so this ECI lands in front of it.
            if (fresh) {
                ((ArrayList<Token>) entries).add(0, new Token(this, Mode.ECI, segment.offset, segment.width, 0));
            }
            segment = parent;
        }
        // For GS1 the list must start with an ECI if any ECI was inserted, and FNC1_FIRST_POSITION
        // goes right after that leading ECI, or first when there is none.
        if (qrEncoder.gs1) {
            Token head = ((ArrayList<Token>) entries).get(0);
            if (head != null && head.mode != Mode.ECI && hasEci) {
                ((ArrayList<Token>) entries).add(0, new Token(this, Mode.ECI, 0, 0, 0));
            }
            boolean eciHead = ((ArrayList<Token>) entries).get(0).mode == Mode.ECI;
            ((ArrayList<Token>) entries).add(eciHead ? 1 : 0, new Token(this, Mode.FNC1_FIRST_POSITION, 0, 0, 0));
        }
        int version = codeTable.getVersionNumber();
        int fence;
        int ceiling;
        // The version's size class bounds the search: group 0 spans versions 1 to 9, group 1 spans
        // 10 to 26, and the rest span 27 to 40.
        switch (SizeClass.groupOf((version <= 9) ? 1 : ((version <= 26) ? 2 : 3))) {
            case 0:
                fence = 1;
                ceiling = 9;
                break;
            case 1:
                fence = 10;
                ceiling = 26;
                break;
            default:
                fence = 27;
                ceiling = 40;
                break;
        }
        // move to the smallest version within the size class that still fits the data
        int dataBits = encodedLength(codeTable);
        // The first loop climbs until the data fits or the ceiling is reached, and the second then
        // steps down while the next smaller version still fits, never below the fence. Example:
        // starting at 12 with data fitting 14 but not 13 climbs to 14 and stays there.
        int v = version;
        while (v < ceiling && !CharTables.fits(dataBits, Version.getVersionForNumber(v), qrEncoder.ecLevel)) v++;
        while (v > fence && CharTables.fits(dataBits, Version.getVersionForNumber(v - 1), qrEncoder.ecLevel)) v--;
        cache = Version.getVersionForNumber(v);
    }

    /**
     * Every schema is parsed here so a bad or unknown document fails construction instead of a
     * later validation; cache must be assigned before this loop because getSchema stores into it.
     */
    public SchemaValidator(Map<String, String> docs) {
        kind = 2;
        entries = docs;
        cache = new ConcurrentHashMap<>();
        if (docs.isEmpty()) throw new IllegalArgumentException("no schemas");
        for (String id : docs.keySet()) getSchema(id);
        patterns = new ConcurrentHashMap<>();
    }

    /**
     * Starts with an empty record map and an empty timestamp deque for the 60-second window
     * methods.
     */
    public SchemaValidator() {
        kind = 1;
        entries = new TypedHandler((byte) 9);
        cache = new HashMap<>();
        patterns = new ArrayDeque();
    }

    // drops timestamps older than 60s
    public void pruneTimes(long nowMs) {
        // Stops at the first timestamp inside the window, so it relies on timestamps being
        // appended in nondecreasing order; an older value behind a newer one stays.
        ArrayDeque requestTimes = (ArrayDeque) patterns;
        while (!requestTimes.isEmpty() && nowMs - ((Number) requestTimes.first()).longValue() >= 60000L) requestTimes.removeFirst();
    }

    /**
     * Starts at the schema document's root with path "#" and no inherited property names; true
     * only when validate reports no error.
     */
    public boolean isValid(JsonObject input, String requestId) {
        return validate(new AssetLoader(getSchema(requestId), getSchema(requestId).params), input, "#", null).isEmpty();
    }

    /**
     * Parses at most once per id in the common case; when two threads parse the same id at once,
     * putIfAbsent keeps the first stored result and both callers return that same instance.
     * Unknown ids and text with anything but whitespace after the value fail.
     */
    public IdentifiedRequest getSchema(String requestId) {
        try {
            ConcurrentHashMap<String, IdentifiedRequest> schemas = (ConcurrentHashMap<String, IdentifiedRequest>) cache;
            IdentifiedRequest cached = schemas.get(requestId);
            if (cached != null) return cached;
            String text = ((Map<String, String>) entries).get(requestId);
            if (text == null) throw new IllegalArgumentException("unknown schema " + requestId);
            JsonParser parser = new JsonParser(text);
            JsonValue root = parser.parseValue(0);
            parser.skipWhitespace();
            if (!parser.atEnd()) throw new JsonParseException("trailing content at " + parser.pos);
            IdentifiedRequest parsed = new IdentifiedRequest(this, requestId, (JsonObject) root);
            IdentifiedRequest raced = schemas.putIfAbsent(requestId, parsed);
            return (raced != null) ? raced : parsed;
        } catch (Throwable thrown) {
            // Rethrows any failure, checked ones included, without wrapping, so callers see the
            // original exception type.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Adds the names under properties of this node and, recursively, of every object inside its
     * oneOf, anyOf and allOf arrays; entries that are not objects are skipped.
     */
    public static final void collectProperties(HashSet<String> names, JsonObject node) {
        JsonObject props = CodeUtils.getObject(node, "properties");
        if (props != null) names.addAll(props.map.keySet());
        String[] composites = new String[] {
            "oneOf",
            "anyOf",
            "allOf"
        };
        for (String key : composites) {
            JsonArray arr = CodeUtils.getArray(node, key);
            if (arr == null) continue;
            for (java.lang.Object sub : arr.items) {
                JsonObject obj = sub instanceof JsonObject ? (JsonObject) sub : null;
                if (obj != null) collectProperties(names, obj);
            }
        }
    }

    public static boolean valuesEqual(JsonValue a, JsonValue b) {
        // Numbers compare by their double value and must both be integers or both not, so 1 and
        // 1.0 differ.
        if (a instanceof NumValue && b instanceof NumValue) return ((NumValue) a).value == ((NumValue) b).value && (((NumValue) a).integer == null) == (((NumValue) b).integer == null);
        if (a instanceof JsonString && b instanceof JsonString) return CodeUtils.areEqual(((JsonString) a).value, ((JsonString) b).value);
        if (a instanceof JsonBoolean && b instanceof JsonBoolean) return ((JsonBoolean) a).value == ((JsonBoolean) b).value;
        if (a instanceof JsonNull && b instanceof JsonNull) return true;
        // Arrays match only with equal length and pairwise equal elements in order.
        if (a instanceof JsonArray && b instanceof JsonArray) {
            List<JsonValue> ia = ((JsonArray) a).items;
            List<JsonValue> ib = ((JsonArray) b).items;
            if (ia.size() != ib.size()) return false;
            Iterator<JsonValue> xi = ia.iterator();
            Iterator<JsonValue> yi = ib.iterator();
            ArrayList<Pair<JsonValue, JsonValue>> zipped = new ArrayList<>(Math.min(CollectionUtils.sizeOf(ia), CollectionUtils.sizeOf(ib)));
            while (xi.hasNext() && yi.hasNext()) {
                JsonValue x = xi.next();
                JsonValue y = yi.next();
                zipped.add(new Pair<>(x, y));
            }
            for (Pair<JsonValue, JsonValue> pair : zipped) if (!valuesEqual(pair.first, pair.second)) return false;
            return true;
        }
        if (a instanceof JsonObject && b instanceof JsonObject) {
            Map<String, JsonValue> ma = ((JsonObject) a).map;
            // With equal sizes and every key of a found in b with an equal value, both objects
            // have the same key set.
            if (ma.size() != ((JsonObject) b).map.size()) return false;
            java.util.Map<String, JsonValue> mb = ((JsonObject) b).map;
            for (java.util.Map.Entry<String, JsonValue> entry : ma.entrySet()) {
                JsonValue other = mb.get(entry.getKey());
                if (other == null || !valuesEqual(entry.getValue(), other)) return false;
            }
            return true;
        }
        return false;
    }

    public static boolean matchesType(String kind, JsonValue value) {
        switch (kind) {
            case "object":
                return value instanceof JsonObject;
            case "array":
                return value instanceof JsonArray;
            case "string":
                return value instanceof JsonString;
            case "number":
                return value instanceof NumValue;
            case "integer":
                return value instanceof NumValue && ((NumValue) value).integer != null;
            case "boolean":
                return value instanceof JsonBoolean;
            case "null":
                return value instanceof JsonNull;
            default:
                // An unknown type name accepts any value.
                return true;
        }
    }

    /**
     * Returns every failure as a message prefixed with the JSON path, checking all keywords rather
     * than stopping at the first. inherited, when given, replaces this schema's own property names
     * in the additionalProperties check; pair carries the schema object and the document that owns
     * it, which relative references resolve against.
     */
    public List<String> validate(AssetLoader pair, JsonValue value, String path, HashSet<String> inherited) {
        JsonObject schema = (JsonObject) pair.cache;
        IdentifiedRequest owner = (IdentifiedRequest) pair.context;
        List<String> errors = new ArrayList<>();
        // A reference entry makes the schema delegate entirely: the other keywords next to it are
        // not checked, and inherited names are dropped.
        JsonValue ref = schema.map.get("");
        if (ref != null) {
            if (!(ref instanceof JsonString) || ((JsonString) ref).value == null) return CodeUtils.messageList(path + "");
            String target = ((JsonString) ref).value;
            int hash = StringsKt.indexOfChar(target, '#', 6);
            String file = hash >= 0 ? target.substring(0, hash) : target;
            String pointer = hash >= 0 ? target.substring(hash + 1) : "";
            // The part before '#' names another document: with a leading slash it is taken from
            // the root after the slashes, otherwise it is resolved against the directory of the
            // current document's id, where "." and empty parts are skipped and ".." removes one
            // level but never goes above the root.
            if (file.length() != 0) {
                String resolved;
                if (file.startsWith("/")) {
                    // strip the leading slashes
                    char[] delimiters = new char[] {
                        '/'
                    };
                    java.lang.CharSequence rest = "";
                    int n = file.length();
                    for (int i = 0; i < n; i++) {
                        char ch = file.charAt(i);
                        boolean isDelimiter = false;
                        for (char delimiter : delimiters) {
                            if (ch == delimiter) {
                                isDelimiter = true;
                                break;
                            }
                        }
                        if (!isDelimiter) {
                            rest = file.subSequence(i, n);
                            break;
                        }
                    }
                    resolved = rest.toString();
                } else {
                    String dir = owner.requestId;
                    int slash = StringsKt.lastIndexOfChar(dir, '/');
                    String base = slash == (-1) ? "" : dir.substring(0, slash);
                    ArrayList<String> parts = new ArrayList<>();
                    if (base.length() > 0) parts.addAll(StringsKt.splitByChars(base, new char[] {}));
                    for (String p : (List<String>) StringsKt.splitByChars(file, new char[] {})) switch (p) {
                        case "":
                        case ".":
                            break;
                        case "..":
                            if (!parts.isEmpty()) parts.remove(parts.size() - 1);
                            break;
                        default:
                            parts.add(p);
                    }
                    resolved = String.join("/", parts);
                }
                owner = owner.validator.getSchema(resolved);
            }
            // Without a file part the reference stays in the current document, and an empty
            // pointer means that document's whole root.
            schema = owner.params;
            JsonValue node = schema;
            if (pointer.length() != 0) {
                if (!pointer.startsWith("/")) throw new IllegalArgumentException("unsupported " + pointer + ": " + pointer);
                for (String token : (List<String>) StringsKt.splitByChars(pointer.substring(1), new char[] {})) {
                    // ~1 must be replaced before ~0: "~01" then stays "~01" and becomes "~1",
                    // whereas the other order would turn it into "/".
                    String key = token.replace("~1", "/").replace("~0", "~");
                    JsonObject cursor = node instanceof JsonObject ? (JsonObject) node : null;
                    if (cursor == null) throw new IllegalArgumentException("bad pointer " + pointer);
                    JsonValue step = cursor.map.get(key);
                    if (step == null) throw new IllegalArgumentException("unresolved pointer " + pointer + "" + owner.requestId);
                    node = step;
                }
                JsonObject obj = node instanceof JsonObject ? (JsonObject) node : null;
                if (obj == null) throw new IllegalArgumentException("pointer " + pointer + " is not an object");
                schema = obj;
            }
            // Validation continues at the target with the same path, so errors appear where the
            // reference was used.
            return validate(new AssetLoader(owner, schema), value, path, null);
        }
        // An array of type names passes if the value matches any one of them.
        JsonArray types = CodeUtils.getArray(schema, "type");
        if (types != null) {
            boolean any = false;
            for (java.lang.Object t : types.items) {
                JsonString s = t instanceof JsonString ? (JsonString) t : null;
                if (s != null && s.value != null && matchesType(s.value, value)) {
                    any = true;
                    break;
                }
            }
            if (!any) errors.add(path + ": type mismatch");
        }
        String type = CodeUtils.getString(schema, "type");
        if (type != null && !matchesType(type, value)) errors.add(path + ": expected " + type);
        JsonValue constant = schema.map.get("const");
        if (constant != null && !valuesEqual(constant, value)) errors.add(path + ": const mismatch");
        JsonArray enumValues = CodeUtils.getArray(schema, "enum");
        if (enumValues != null) {
            boolean any = false;
            for (java.lang.Object option : enumValues.items) if (valuesEqual((JsonValue) option, value)) {
                any = true;
                break;
            }
            if (!any) errors.add(path + ": not in enum");
        }
        // Each property is checked against its own subschema, otherwise against an object
        // additionalProperties; only when additionalProperties is false is an unlisted key an
        // error.
        if (value instanceof JsonObject) {
            JsonArray required = CodeUtils.getArray(schema, "required");
            if (required != null) for (java.lang.Object r : required.items) {
                JsonString s = r instanceof JsonString ? (JsonString) r : null;
                String name = s != null ? s.value : null;
                if (name != null && !((JsonObject) value).map.containsKey(name)) errors.add(path + ": missing required '" + name + "'");
            }
            Number minProps = CodeUtils.getNumber(schema, "minProperties");
            if (minProps != null && ((JsonObject) value).map.size() < minProps.longValue()) errors.add(path + ": too few properties");
            JsonObject props = CodeUtils.getObject(schema, "properties");
            JsonValue additional = schema.map.get("additionalProperties");
            for (java.util.Map.Entry<String, JsonValue> entry : ((JsonObject) value).map.entrySet()) {
                String key = entry.getKey();
                JsonValue child = entry.getValue();
                JsonValue subSchema = props != null ? props.map.get(key) : null;
                if (subSchema instanceof JsonObject) errors.addAll(validate(new AssetLoader(owner, (JsonObject) subSchema), child, path + "." + key, null));
                else if (additional instanceof JsonObject) errors.addAll(validate(new AssetLoader(owner, (JsonObject) additional), child, path + "." + key, null));
                else if (CodeUtils.areEqual(additional, JsonValue.FALSE)) {
                    // Names come from the enclosing composite when given, so a branch of oneOf,
                    // anyOf or allOf also accepts properties declared by its parent and siblings.
                    HashSet<String> known = inherited != null ? inherited : new HashSet<>();
                    if (inherited == null) collectProperties(known, schema);
                    if (!known.contains(key)) errors.add(path + ": field '" + key + "' not allowed here");
                }
            }
        }
        // minItems and maxItems are inclusive bounds.
        if (value instanceof JsonArray) {
            Number minItems = CodeUtils.getNumber(schema, "minItems");
            if (minItems != null && ((JsonArray) value).items.size() < minItems.longValue()) errors.add(path + ": too few items");
            Number maxItems = CodeUtils.getNumber(schema, "maxItems");
            if (maxItems != null && ((JsonArray) value).items.size() > maxItems.longValue()) errors.add(path + ": too many items");
            JsonValue itemSchema = schema.map.get("items");
            if (itemSchema instanceof JsonObject) {
                int i = 0;
                for (JsonValue element : ((JsonArray) value).items) {
                    errors.addAll(validate(new AssetLoader(owner, (JsonObject) itemSchema), element, path + "[" + i + "]", null));
                    i++;
                }
            }
            if (CodeUtils.areEqual(CodeUtils.getValue(schema, "uniqueItems"), Boolean.TRUE)) {
                List<JsonValue> items = ((JsonArray) value).items;
                // Compares each item with every earlier one and reports a duplicate at most once
                // per array.
                outer: for (int i = 0; i < items.size(); i++) for (int j = 0; j < i; j++) if (valuesEqual(items.get(i), items.get(j))) {
                    errors.add(path + ": items not unique");
                    break outer;
                }
            }
            // Passes as soon as one element validates with no errors; an empty array always fails.
            JsonValue contains = schema.map.get("contains");
            if (contains instanceof JsonObject) {
                boolean any = false;
                for (JsonValue element : ((JsonArray) value).items) {
                    if (validate(new AssetLoader(owner, (JsonObject) contains), element, path, null).isEmpty()) {
                        any = true;
                        break;
                    }
                }
                if (!any) errors.add(path + ": no item satisfies contains");
            }
        }
        if (value instanceof JsonString) {
            int length = ((JsonString) value).value.length();
            // Lengths count code points, so a character outside the Basic Multilingual Plane,
            // stored as two chars, counts as one.
            int codePoints = ((JsonString) value).value.codePointCount(0, length);
            Number minLength = CodeUtils.getNumber(schema, "minLength");
            if (minLength != null && codePoints < minLength.longValue()) errors.add(path + ": too short");
            Number maxLength = CodeUtils.getNumber(schema, "maxLength");
            if (maxLength != null && codePoints > maxLength.longValue()) errors.add(path + ": too long");
            String pattern = CodeUtils.getString(schema, "pattern");
            if (pattern != null) {
                // Compiled patterns are shared by all threads; on a race, putIfAbsent keeps the
                // first wrapper stored and that one is used.
                ConcurrentHashMap<java.lang.Object, java.lang.Object> patternCache = (ConcurrentHashMap<java.lang.Object, java.lang.Object>) patterns;
                java.lang.Object wrapped = patternCache.get(pattern);
                if (wrapped == null) {
                    wrapped = new RegexWrapper(pattern);
                    java.lang.Object raced = patternCache.putIfAbsent(pattern, wrapped);
                    wrapped = (raced != null) ? raced : wrapped;
                }
                java.util.regex.Pattern compiled = ((RegexWrapper) wrapped).pattern;
                // find() accepts a match anywhere in the string unless the pattern itself anchors
                // it.
                if (!compiled.matcher(((JsonString) value).value).find()) errors.add(path + ": pattern mismatch");
            }
        }
        // minimum and maximum are inclusive and compared as doubles.
        if (value instanceof NumValue) {
            Number min = CodeUtils.getDecimal(schema, "minimum");
            if (min != null && ((NumValue) value).value < min.doubleValue()) errors.add(path + ": below minimum");
            Number max = CodeUtils.getDecimal(schema, "maximum");
            if (max != null && ((NumValue) value).value > max.doubleValue()) errors.add(path + ": above maximum");
        }
        // Branch errors are discarded and only the number of branches with no errors counts: oneOf
        // needs exactly one, anyOf at least one. Example: a value valid against two oneOf branches
        // gives "oneOf matched 2 schemas".
        for (String key : new String[] {
            "oneOf",
            "anyOf"
        }) {
            JsonArray alts = CodeUtils.getArray(schema, key);
            if (alts == null) continue;
            List<JsonObject> subs = new ArrayList<>();
            for (java.lang.Object sub : alts.items) {
                JsonObject obj = sub instanceof JsonObject ? (JsonObject) sub : null;
                if (obj != null) subs.add(obj);
            }
            // The parent's collected property names go to each branch so additionalProperties
            // false inside a branch does not reject properties declared elsewhere.
            HashSet<String> shared = new HashSet<>();
            collectProperties(shared, schema);
            int matched = 0;
            for (JsonObject sub : subs) if (validate(new AssetLoader(owner, sub), value, path, shared).isEmpty()) matched++;
            boolean pass = key.equals("oneOf") ? matched == 1 : matched > 0;
            if (!pass) errors.add(path + ": " + key + " matched " + matched + " schemas");
        }
        // Unlike oneOf and anyOf, every error from every allOf branch is reported.
        JsonArray allOf = CodeUtils.getArray(schema, "allOf");
        if (allOf != null) {
            List<JsonObject> subs = new ArrayList<>();
            for (java.lang.Object sub : allOf.items) {
                JsonObject obj = sub instanceof JsonObject ? (JsonObject) sub : null;
                if (obj != null) subs.add(obj);
            }
            for (JsonObject sub : subs) {
                AssetLoader subPair = new AssetLoader(owner, sub);
                HashSet<String> inheritedProperties = new HashSet<>();
                collectProperties(inheritedProperties, schema);
                errors.addAll(validate(subPair, value, path, inheritedProperties));
            }
        }
        return errors;
    }

    @Override
    public String toString() {
        // Kind 0 prints its tokens joined by commas; the other kinds use the default Object form.
        switch (kind) {
            case 0:
                StringBuilder seg = new StringBuilder();
                Token prev = null;
                for (Token t : (ArrayList<Token>) entries) {
                    if (prev != null) seg.append(",");
                    seg.append(t.toString());
                    prev = t;
                }
                return seg.toString();
            default:
                return super.toString();
        }
    }

    /**
     * Sums, over all tokens, a 4-bit mode indicator, the character count field for this version,
     * and the data bits of the token's mode.
     */
    public int encodedLength(Version version) {
        int total = 0;
        for (Token t : (ArrayList<Token>) entries) {
            int len = t.length;
            int countBits = t.mode.getCharacterCountBits(version);
            // 4 bits of mode indicator plus the character count field
            int bits = countBits + 4;
            // Cases follow the ordinals of the library's Mode enum: 6 KANJI at 13 bits per
            // character, 4 BYTE at 8 bits per counted byte, 5 ECI, 2 ALPHANUMERIC, 1 NUMERIC; any
            // other mode costs only the indicator and count field.
            switch (t.mode.ordinal()) {
                case (6):
                    bits += len * 13;
                    break;
                case (4):
                    bits += t.count() * 8;
                    break;
                case (5):
                    // ECI has no count field, so this yields 4 indicator bits plus an 8-bit
                    // designator.
                    bits = countBits + 12;
                    break;
                case (2):
                    // Pairs take 11 bits and a lone last character 6. Example: length 5 gives 2*11
                    // + 6 = 28 bits.
                    bits += (len / 2) * 11 + (len % 2 == 1 ? 6 : 0);
                    break;
                case (1):
                    // Groups of three digits take 10 bits, a remainder of one digit 4 and of two
                    // digits 7. Example: length 7 gives 2*10 + 4 = 24 bits.
                    bits += (len / 3) * 10 + (len % 3 == 1 ? 4 : (len % 3 == 2 ? 7 : 0));
                    break;
            }
            total += bits;
        }
        return total;
    }

    /**
     * Removes records that have started and whose end is at least 60 seconds before nowMs, then
     * bounds the map at 1024 entries.
     */
    public void evictExpired(long nowMs) {
        HashMap<java.lang.Object, java.lang.Object> quotaRequests = (HashMap<java.lang.Object, java.lang.Object>) cache;
        Iterator<java.util.Map.Entry<java.lang.Object, java.lang.Object>> itr = quotaRequests.entrySet().iterator();
        while (itr.hasNext()) {
            java.lang.Object record = itr.next().getValue();
            SampleRecord sr = (SampleRecord) record;
            if (sr.startTime <= nowMs && nowMs - sr.endTime >= 60000L) itr.remove();
        }
        // If expiry alone leaves 1024 or more, every started record goes, and if even that is not
        // enough the map is emptied.
        if (quotaRequests.size() >= 1024) {
            Iterator<java.util.Map.Entry<java.lang.Object, java.lang.Object>> started = quotaRequests.entrySet().iterator();
            while (started.hasNext()) {
                SampleRecord sr = (SampleRecord) started.next().getValue();
                if (sr.startTime <= nowMs) started.remove();
            }
            if (quotaRequests.size() >= 1024) quotaRequests.clear();
        }
    }

    /**
     * The unchecked cast to T, inferred as RuntimeException at the call site, lets a checked
     * exception pass without a throws clause; the return type only lets callers write throw, since
     * this method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
