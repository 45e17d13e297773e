/*
 * Orders strings ignoring case by lower-casing both with Locale.ROOT, so the device locale cannot
 * change the order; null arguments throw.
 */
package unnamed;

import java.util.Comparator;
import java.util.Locale;

public final class CaseInsensitiveComparator implements Comparator<String> {
	@Override 
	public final int compare(String str1, String str2) {
		Locale lo1 = Locale.ROOT;
		String fold1 = str1.toLowerCase(lo1);

		Locale lo2 = Locale.ROOT;
		String fold2 = str2.toLowerCase(lo2);


		if (fold1 == fold2) return 0;
		return ((Comparable) fold1).compareTo((Object) fold2);
	}
}
