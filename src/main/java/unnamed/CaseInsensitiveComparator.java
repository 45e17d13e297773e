/*
 * Orders strings ignoring case by lower-casing both with Locale.ROOT, so the device locale cannot
 * change the order; null arguments throw.
 */
package unnamed;

import java.util.Comparator;
import java.util.Locale;

public final class CaseInsensitiveComparator implements Comparator<String> {
	@Override 
	public final int compare(String left, String right) {
		String fold1 = left.toLowerCase(Locale.ROOT);

		String fold2 = right.toLowerCase(Locale.ROOT);


		if (fold1 == fold2) return 0;
		return fold1.compareTo(fold2);
	}
}
