/*
 * Base of the keyed parcel cursors: keeps the three caches shared by a cursor and its nested
 * copies, and declares how a cursor seeks a field, starts writing one and opens a nested cursor.
 */
package unnamed;

public abstract class ParcelBase {
    public final HashMapBase schemata;
    public final HashMapBase readCache;
    public final HashMapBase writeCache;

    public ParcelBase(HashMapBase schemata, HashMapBase readCache, HashMapBase writeCache) {
        this.schemata = schemata;
        this.readCache = readCache;
        this.writeCache = writeCache;
    }

    public abstract ParcelBase copy();

    public abstract boolean seekKey(int field);

    public abstract void beginEntry(int field);
}
