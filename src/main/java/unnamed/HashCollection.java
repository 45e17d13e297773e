/*
 * Backs collection views over a HashMapBase whose array keeps each entry in two adjacent slots,
 * and supplies the Set equality and toArray helpers those views share.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Set;

public final class HashCollection {
    public MapView entrySetView;
    public MapView keySetView;
    public MapValuesCollection valuesView;
    
    public final HashMapBase table;

    public HashCollection(HashMapBase table) {
        this.table = table;
    }

    public final Object getKeyValue(int address, int column) {
        // Entry address n occupies indices 2n and 2n+1, so address 3, column 1 reads index 7.
        return table.array[(address << 1) + column];
    }

    public final void removeAt(int address) {
        table.removeAt(address);
    }

    public static boolean setEquals(Set a, Object b) {
        if (a == b) {
            return true;
        }
        if (b instanceof Set) {
            Set other = (Set) b;
            try {
                // Equal sizes plus containsAll means equal sets; a set that throws on the other's
                // elements counts as unequal.
                return a.size() == other.size() && a.containsAll(other);
            } catch (NullPointerException | ClassCastException e) {
                return false;
            }
        }
        return false;
    }

    public final Object[] toArrayColumn(Object[] array, int column) {
        int size = this.table.size;
        if (array.length < size) {
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
        }
        for (int offset = 0; offset < size; offset++) {
            array[offset] = getKeyValue(offset, column);
        }
        // As with Collection.toArray, a longer caller array gets null right after the last copied
        // element.
        if (array.length > size) {
            array[size] = null;
        }
        return array;
    }
}
