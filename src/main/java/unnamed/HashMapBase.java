/*
 * A small array-backed map: entry i keeps its key at array[2i] and its value at array[2i+1], dense
 * over the first size entries. Lookups scan linearly and compare with equals (two nulls match).
 */
package unnamed;

import java.util.Arrays;
import java.util.Set;

public class HashMapBase {
    public Object[] array;
    public int size;
    public HashCollection views;

    public HashMapBase() {
        this.array = new Object[8];
    }

    public int indexOfKey(Object key) {
        for (int i = 0; i < size; i++) {
            if (CodeUtils.areEqual(array[i << 1], key)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfValue(Object value) {
        for (int i = 0; i < size; i++) {
            if (CodeUtils.areEqual(array[(i << 1) + 1], value)) {
                return i;
            }
        }
        return -1;
    }

    /** Replaces the value of an existing key, or appends a new entry; returns the old value. */
    public Object put(Object key, Object value) {
        int index = indexOfKey(key);
        if (index >= 0) {
            Object old = array[(index << 1) + 1];
            array[(index << 1) + 1] = value;
            return old;
        }
        if ((size << 1) == array.length) {
            array = Arrays.copyOf(array, array.length * 2);
        }
        array[size << 1] = key;
        array[(size << 1) + 1] = value;
        size++;
        return null;
    }

    /** Removes entry index, shifting the later entries down; returns its value. */
    public Object removeAt(int index) {
        Object old = array[(index << 1) + 1];
        System.arraycopy(array, (index + 1) << 1, array, index << 1, (size - index - 1) << 1);
        size--;
        array[size << 1] = null;
        array[(size << 1) + 1] = null;
        return old;
    }

    public Object remove(Object key) {
        int index = indexOfKey(key);
        return index >= 0 ? removeAt(index) : null;
    }

    public boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    public void clear() {
        Arrays.fill(array, 0, size << 1, null);
        size = 0;
    }

    /** A live key view, created on first use and kept. */
    public Set keySet() {
        if (views == null) {
            views = new HashCollection(this);
        }
        if (views.keySetView == null) {
            views.keySetView = new MapView(views, (byte) 1);
        }
        return views.keySetView;
    }
}
