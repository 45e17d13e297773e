/*
 * Presents a HashCollection's map as a Set: kind 0 views its entries as Map.Entry objects, and any
 * other kind views its keys. Every call reads or changes owner.table directly. getKeyValue(index,
 * column) fetches column 0 for the key or column 1 for the value at an index. As a result the view
 * always reflects the map, and removals through the key view delete real entries. The entry view
 * supports reads, clear and addAll only; the key view supports everything except add.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class MapView implements Set {
    /**
     * 0 selects the entry view; every other value selects the key view.
     */
    public final byte kind;
    public final HashCollection map;

    /**
     * Both views reject add. In kind 0 the cast to Map.Entry runs first, so a non-entry argument
     * fails with ClassCastException rather than UnsupportedOperationException.
     */
    @Override
    public boolean add(Object obj) {
        byte b = this.kind;

        switch (b) {
            case 0:
                Map.Entry entry = (Map.Entry) obj;
                throw new UnsupportedOperationException();
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public boolean addAll(Collection collection) {
        byte b = this.kind;
        HashCollection owner = this.map;

        switch (b) {
            case 0:
                // Each entry is put into the map, replacing the value of an existing key. The
                // result compares sizes, so a call that only replaces values returns false.
                HashMapBase hashMapBase = owner.table;

                int i = hashMapBase.size;
                for (Map.Entry entry : (Collection<Map.Entry>) collection) {
                    hashMapBase.put(entry.getKey(), entry.getValue());
                }

                return i != hashMapBase.size;
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public void clear() {
        byte b = this.kind;
        HashCollection owner = this.map;

        switch (b) {
            case 0:
                // Both views clear the whole underlying map.
                owner.table.clear();
                return;
            default:
                owner.table.clear();
                return;
        }
    }

    @Override
    public boolean contains(Object obj) {
        byte b = this.kind;
        HashCollection owner = this.map;
        boolean z = false;

        switch (b) {
            case 0:
                // An entry matches only if its key is present and the stored value equals its
                // value, with two nulls counting as equal. Anything that is not a Map.Entry is
                // never contained.
                if (obj instanceof Map.Entry) {
                    Map.Entry entry = (Map.Entry) obj;

                    Object key = entry.getKey();

                    int i = owner.table.indexOfKey(key);

                    if (i >= 0) {
                        Object keyValue = owner.getKeyValue(i, 1);
                        Object value = entry.getValue();
                        if (keyValue == value || (keyValue != null && keyValue.equals(value))) {
                            z = true;
                        }
                    }
                }

                return z;
            default:
                return owner.table.indexOfKey(obj) >= 0;
        }
    }

    @Override
    public boolean containsAll(Collection collection) {
        byte b = this.kind;
        HashCollection owner = this.map;

        switch (b) {
            case 0:
                for (Object obj : collection) {
                    // Entries are checked one at a time through contains; an empty collection
                    // gives true.
                    if (!contains(obj)) {
                        return false;
                    }
                }
                return true;
            default:
                HashMapBase hashMapBase = owner.table;
                for (Object obj2 : collection) {
                    if (!hashMapBase.containsKey(obj2)) {
                        return false;
                    }
                }
                return true;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Both views compare through setEquals.
        switch (this.kind) {
            case 0:
                return HashCollection.setEquals(this, obj);
            default:
                return HashCollection.setEquals(this, obj);
        }
    }

    /**
     * The entry view sums key hash XOR value hash per entry, and the key view sums key hashes,
     * with null counting as 0. These follow the Map.Entry and Set hash rules, so equal sets from
     * other implementations hash alike. Example: one entry with key hash 5 and value hash 3 hashes
     * to 6.
     */
    @Override
    public int hashCode() {
        byte b = this.kind;
        HashCollection owner = this.map;

        switch (b) {
            case 0:
                int i = owner.table.size - 1;

                int sum = 0;
                while (i >= 0) {
                    Object key = owner.getKeyValue(i, 0);
                    Object value = owner.getKeyValue(i, 1);

                    int valueHash = 0;
                    int keyHash = key == null ? 0 : key.hashCode();
                    if (value != null) {
                        valueHash = value.hashCode();
                    }

                    sum += valueHash ^ keyHash;
                    i--;
                }
                return sum;
            default:
                int keyIndex = owner.table.size - 1;

                int keySum = 0;
                while (keyIndex >= 0) {
                    Object storedKey = owner.getKeyValue(keyIndex, 0);
                    keySum += storedKey == null ? 0 : storedKey.hashCode();
                    keyIndex--;
                }
                return keySum;
        }
    }

    @Override
    public boolean isEmpty() {
        byte b = this.kind;
        HashCollection owner = this.map;
        boolean z = false;

        switch (b) {
            case 0:
                if (owner.table.size == 0) {
                    z = true;
                }
                return z;
            default:
                if (owner.table.size == 0) {
                    z = true;
                }
                return z;
        }
    }

    @Override
    public Iterator iterator() {
        // The entry view uses EntryIterator; the key view uses a MapIterator in key mode.
        switch (this.kind) {
            case 0:
                return new EntryIterator(this.map);
            default:
                return new MapIterator(this.map, 0);
        }
    }

    @Override
    public boolean remove(Object obj) {
        byte b = this.kind;
        HashCollection owner = this.map;

        switch (b) {
            case 0:
                // The entry view cannot remove. The key view looks up the key's index and removes
                // that slot, returning false when the key is absent.
                throw new UnsupportedOperationException();
            default:
                int i = owner.table.indexOfKey(obj);
                if (i >= 0) {
                    owner.removeAt(i);
                    return true;
                }
                return false;
        }
    }

    @Override
    public boolean removeAll(Collection collection) {
        byte b = this.kind;
        HashCollection owner = this.map;

        switch (b) {
            case 0:
                throw new UnsupportedOperationException();
            default:
                HashMapBase hashMapBase = owner.table;

                int i = hashMapBase.size;
                // Keys not in the map are left alone by the map's remove, so only the size change
                // decides the result.
                for (Object obj : collection) {
                    hashMapBase.remove(obj);
                }
                return i != hashMapBase.size;
        }
    }

    @Override
    public boolean retainAll(Collection collection) {
        byte b = this.kind;
        HashCollection owner = this.map;

        switch (b) {
            case 0:
                throw new UnsupportedOperationException();
            default:
                HashMapBase hashMapBase = owner.table;

                int i = hashMapBase.size;

                // Removal goes through the key iterator, so each it.remove deletes the current
                // slot and keeps the iterator's index and bound in step with the map.
                Iterator it = ((MapView) hashMapBase.keySet()).iterator();
                while (it.hasNext()) {
                    if (!collection.contains(it.next())) {
                        it.remove();
                    }
                }

                return i != hashMapBase.size;
        }
    }

    @Override
    public int size() {
        byte b = this.kind;
        HashCollection owner = this.map;
        switch (b) {
            case 0:
                return owner.table.size;
            default:
                return owner.table.size;
        }
    }

    @Override
    public Object[] toArray() {
        byte b = this.kind;
        HashCollection owner = this.map;

        switch (b) {
            case 0:
                throw new UnsupportedOperationException();
            default:
                // Keys are copied in index order.
                int size = owner.table.size;
                Object[] keys = new Object[size];
                for (int i = 0; i < size; i++) {
                    keys[i] = owner.getKeyValue(i, 0);
                }
                return keys;
        }
    }

    @Override
    public Object[] toArray(Object[] objArr) {
        byte b = this.kind;
        HashCollection owner = this.map;
        switch (b) {
            case 0:
                throw new UnsupportedOperationException();
            default:
                // Filling the caller's array is delegated to toArrayColumn with column 0, the
                // keys.
                return owner.toArrayColumn(objArr, 0);
        }
    }

    public MapView(HashCollection map, byte kind) {
        this.kind = kind;
        this.map = map;
    }

}
