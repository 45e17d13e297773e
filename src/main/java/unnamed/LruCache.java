/*
 * Named cache whose LinkedHashMap uses access order: reads move an entry to the end, so the least
 * recently used entry sits first.
 */
package unnamed;

import java.util.LinkedHashMap;

public final class LruCache {
    public final String name;
    public final LinkedHashMap entries;

    public LruCache(String name) {
        this.name = name;
        entries = new LinkedHashMap(64, 0.75f, true);
    }
}
