/*
 * Builds insertion-ordered maps from pairs and looks keys up strictly: mapOf sizes a LinkedHashMap
 * with mapCapacity before putPairs fills it, and empty input gets the JDK's shared empty map.
 */
package unnamed;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public abstract class MapUtils extends CodeUtils {
    public static <K, V> V getOrThrow(Map<? extends K, ? extends V> map, K key) {
        V v = (V) map.get(key);
        // A null result is accepted only when containsKey confirms the key, so a key mapped to
        // null returns null instead of throwing.
        if (v != null || map.containsKey(key)) {
            return v;
        }
        throw new NoSuchElementException("Key " + key + " is missing in the map.");
    }

    public static Map mapOf(Pair... pairs) {
        if (pairs.length <= 0) {
            return Collections.emptyMap();
        }
        LinkedHashMap map = new LinkedHashMap(mapCapacity(pairs.length));
        putPairs(pairs, map);
        return map;
    }

    public static final void putPairs(Pair[] pairs, LinkedHashMap destination) {
        for (Pair pair : pairs) {
            destination.put(pair.first, pair.second);
        }
    }

    public static int mapCapacity(int expectedSize) {
        if (expectedSize < 0) {
            return expectedSize;
        }
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        // Below 2^30 the size is divided by the 0.75 load factor plus one to avoid a rehash; for 4
        // entries, 4 / 0.75 + 1 = 6.33, truncated to 6.
        if (expectedSize < 1073741824) {
            return (int) ((expectedSize / 0.75f) + 1.0f);
        }
        return Integer.MAX_VALUE;
    }
}
