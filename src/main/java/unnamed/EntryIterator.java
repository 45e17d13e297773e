/*
 * Walks a HashCollection's entries by index and returns itself from next as the Map.Entry for the
 * current index. Entry reads, equals, hashCode and setValue work only between a next and a remove,
 * as entryValid tracks, and throw IllegalStateException otherwise. Keys and values are read
 * through getKeyValue with column 0 or 1.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public final class EntryIterator
        implements Iterator,
        Map.Entry {
    public boolean entryValid;
    public int end;
    public int index;
    public final HashCollection map;

    public EntryIterator(HashCollection map) {
        this.map = map;
        this.entryValid = false;
        // end is the last valid index, and index starts just before the first entry.
        this.end = map.table.size - 1;
        this.index = -1;
    }

    @Override
    public final boolean equals(Object other) {
        if (this.entryValid) {
            if (!(other instanceof Map.Entry)) {
                return false;
            }
            Map.Entry entry = (Map.Entry) other;
            Object key = entry.getKey();
            Object currentKey = map.getKeyValue(this.index, 0);
            // Keys and values are compared by identity first and then by equals, so two nulls
            // match.
            if (key != currentKey && (key == null || !key.equals(currentKey))) {
                return false;
            }
            Object value = entry.getValue();
            Object currentValue = map.getKeyValue(this.index, 1);
            return value == currentValue || value != null && value.equals(currentValue);
        }
        throw new IllegalStateException("This container does not support retaining Map.Entry objects");
    }

    @Override
    public final Object getKey() {
        if (this.entryValid) {
            return this.map.getKeyValue(this.index, 0);
        }
        throw new IllegalStateException("This container does not support retaining Map.Entry objects");
    }

    @Override
    public final Object getValue() {
        if (this.entryValid) {
            return this.map.getKeyValue(this.index, 1);
        }
        throw new IllegalStateException("This container does not support retaining Map.Entry objects");
    }

    @Override
    public final boolean hasNext() {
        return this.index < this.end;
    }

    @Override
    public final int hashCode() {
        if (this.entryValid) {
            Object key = this.map.getKeyValue(this.index, 0);
            int valueHash = 0;
            int keyHash = key != null ? key.hashCode() : 0;
            Object value = this.map.getKeyValue(this.index, 1);
            if (value != null) {
                valueHash = value.hashCode();
            }
            // XOR of the key and value hashes, with null counting as 0, as the Map.Entry contract
            // defines.
            return keyHash ^ valueHash;
        }
        throw new IllegalStateException("This container does not support retaining Map.Entry objects");
    }

    @Override
    public final Object next() {
        if (hasNext()) {
            this.index++;
            this.entryValid = true;
            // The same object comes back every time, so an entry kept across calls moves to the
            // new index.
            return this;
        }
        throw new NoSuchElementException();
    }

    @Override
    public final void remove() {
        if (this.entryValid) {
            // index and end step back by one, so the next call returns the slot that now holds the
            // following entry. Example: with 3 entries, removing at index 0 leaves index -1 and
            // end 1, and next then gives the old second entry at index 0.
            this.map.removeAt(this.index);
            this.index--;
            this.end--;
            this.entryValid = false;
            return;
        }
        throw new IllegalStateException();
    }

    @Override
    public final Object setValue(Object newValue) {
        if (!this.entryValid) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
        Object[] array = this.map.table.array;
        // The value of entry i sits at array slot 2i+1, so entry 3's value is at slot 7.
        int slot = this.index << 1;
        Object oldValue = array[slot + 1];
        array[slot + 1] = newValue;
        return oldValue;
    }

    @Override
    public final String toString() {
        return getKey() + "=" + getValue();
    }
}
