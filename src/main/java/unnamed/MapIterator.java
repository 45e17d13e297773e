/*
 * Iterates over a HashCollection by slot index, returning either the key or the value at each
 * index through getKeyValue. The size is taken once at construction and changes only through this
 * iterator's own remove, which deletes the last returned slot with removeAt.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class MapIterator implements Iterator {
    public int index;
    public final HashCollection map;
    public boolean canRemove;
    public final boolean returnsValue;
    public int size;


    @Override
    public boolean hasNext() {
        return this.index < this.size;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int index = this.index;
        // Column 1 reads values and column 0 reads keys.
        Object keyValue = this.map.getKeyValue(index, this.returnsValue ? 1 : 0);
        this.index++;
        this.canRemove = true;
        return keyValue;
    }

    @Override
    public void remove() {
        // remove is allowed once per next; a second remove, or one before any next, throws
        // IllegalStateException.
        if (!this.canRemove) {
            throw new IllegalStateException();
        }
        // index and size both step back by one, so the bound stays in line with the map after
        // removeAt.
        int i = this.index - 1;
        this.index = i;
        this.size--;
        this.canRemove = false;
        this.map.removeAt(i);
    }

    public MapIterator(HashCollection map, int column) {
        this.map = map;
        this.canRemove = false;
        // Any nonzero column makes this a value iterator.
        this.returnsValue = column != 0;
        this.size = map.table.size;
    }

}
