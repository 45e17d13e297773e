/*
 * A live view of a HashCollection's values: queries and removals go straight to the map's table,
 * so changes show on both sides. Adding is unsupported. Values are read from column 1 of
 * getKeyValue, and MapIterator iterates over that same column.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;

public final class MapValuesCollection
    implements Collection {
    public final HashCollection map;

    public MapValuesCollection(HashCollection map) {
        this.map = map;
    }

    @Override
    public final boolean add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clear() {
        // Clearing the view empties the whole map, keys included.
        map.table.clear();
    }

    @Override
    public final boolean contains(Object obj) {
        return map.table.indexOfValue(obj) >= 0;
    }

    @Override
    public final boolean containsAll(Collection collection) {
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            if (!contains(it.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean isEmpty() {
        return map.table.size == 0;
    }

    @Override
    public final Iterator iterator() {
        return new MapIterator(map, 1);
    }

    @Override
    public final boolean remove(Object obj) {
        // Removes only the entry at the index that indexOfValue reports, even if other entries
        // hold the same value.
        int valueIndex = map.table.indexOfValue(obj);
        if (valueIndex < 0) {
            return false;
        }
        map.removeAt(valueIndex);
        return true;
    }

    @Override
    public final boolean removeAll(Collection collection) {
        int count = map.table.size;
        boolean modified = false;
        int index = 0;
        while (index < count) {
            // After removeAt, index and count both step back, so the entry now at this index is
            // checked and the loop stays within the smaller size. Example: removing y from [x, y,
            // z] at index 1 leaves z at index 1, which is checked next.
            if (collection.contains(map.getKeyValue(index, 1))) {
                map.removeAt(index);
                index--;
                count--;
                modified = true;
            }
            index++;
        }
        return modified;
    }

    @Override
    public final boolean retainAll(Collection collection) {
        int count = map.table.size;
        boolean modified = false;
        int index = 0;
        while (index < count) {
            // Same index adjustment as removeAll, with the test inverted.
            if (!collection.contains(map.getKeyValue(index, 1))) {
                map.removeAt(index);
                index--;
                count--;
                modified = true;
            }
            index++;
        }
        return modified;
    }

    @Override
    public final int size() {
        return map.table.size;
    }

    @Override
    public final Object[] toArray() {
        // Copies the values into a new array in table order.
        int count = map.table.size;
        Object[] values = new Object[count];
        for (int index = 0; index < count; index++) {
            values[index] = map.getKeyValue(index, 1);
        }
        return values;
    }

    @Override
    public final Object[] toArray(Object[] array) {
        return map.toArrayColumn(array, 1);
    }
}
