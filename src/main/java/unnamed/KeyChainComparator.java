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
    public final int compare(Object a, Object b) {
        for (KeyExtractor keyExtractor : keyExtractors) {
            Comparable keyA = (Comparable) keyExtractor.extract(a);
            Comparable keyB = (Comparable) keyExtractor.extract(b);
            // Identical keys, including two nulls, tie, and a null key sorts before any non-null
            // key.
            int result = keyA == keyB ? 0 : keyA == null ? -1 : keyB == null ? 1 : keyA.compareTo(keyB);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
