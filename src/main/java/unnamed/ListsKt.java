/*
 * Builds fixed-size lists from varargs. A non-empty array is wrapped by Arrays.asList, which
 * writes through to the array. A call with no arguments returns the shared Collections.EMPTY_LIST.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class ListsKt extends CodeUtils {
    public static List listOf(Object... elements) {
        if (elements.length > 0) {
            List asList = Arrays.asList(elements);
            asList.getClass();
            return asList;
        }
        return Collections.EMPTY_LIST;
    }
}
