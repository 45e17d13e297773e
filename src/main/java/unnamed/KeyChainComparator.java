/*
 * Orders objects by a sequence of extracted keys and returns the first non-zero result. It returns
 * 0 when all keys tie or no extractors are given.
 */
package unnamed;

import java.util.Comparator;

public final class KeyChainComparator
        implements Comparator {

    public final KeyExtractor[] keyExtractors;

    public KeyChainComparator(KeyExtractor[] keyExtractors) {
        this.keyExtractors = keyExtractors;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        for (KeyExtractor keyExtractor : keyExtractors) {
            Comparable comparable = (Comparable) keyExtractor.extract(obj);
            Comparable comparable2 = (Comparable) keyExtractor.extract(obj2);
            // Identical keys, including two nulls, tie, and a null key sorts before any non-null
            // key.
            int result = comparable == comparable2 ? 0 : comparable == null ? -1 : comparable2 == null ? 1 : comparable.compareTo(comparable2);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
