/*
 * Copies an iterable's elements into a list. It returns a shared empty list or a one-element list
 * for the small cases and a fresh ArrayList otherwise.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class ListUtils extends ListBase {
    public static List toList(ShapeIterable sequence) {
        Iterator iterator = sequence.iterator();
        if (!iterator.hasNext()) {
            // Empty input returns the shared Collections.EMPTY_LIST instead of allocating a list.
            return Collections.EMPTY_LIST;
        }

        Object first = iterator.next();
        if (!iterator.hasNext()) {
            // Exactly one element goes through Collections.singletonList, with no ArrayList built.
            return Collections.singletonList(first);
        }

        ArrayList list = new ArrayList<>();
        list.add(first);
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        return list;
    }
}
