/*
 * Reads and writes keyed entries in a Parcel, each headed by an int length covering the whole
 * entry and an int key. Writing calls beginEntry per field, which back-fills the previous entry's
 * length; reading moves forward with seekKey, and copy opens a nested cursor over the current
 * entry's body.
 */
package unnamed;

import android.os.Parcel;
import android.util.SparseIntArray;

public final class ParcelMapCursor extends ParcelBase {
    public final SparseIntArray offsets = new SparseIntArray();
    /**
     * Key of the entry whose length is still unpatched, or -1 while none is open.
     */
    public int lastKey;
    public int key;
    public final int startPosition;
    public final int endPosition;
    /**
     * Start of the next unread entry; the parcel's own position sits just after the current
     * header.
     */
    public int position;
    public final String indent;
    public final Parcel parcel;

    public ParcelMapCursor(Parcel data) {
        this(data, data.dataPosition(), data.dataSize(), "", new HashMapBase(), new HashMapBase(), new HashMapBase());
    }

    @Override
    public final ParcelMapCursor copy() {
        int dataPosition = this.parcel.dataPosition();
        int end = this.position;
        if (end == this.startPosition) {
            end = this.endPosition;
        }
        // After reading an entry at 100 with length 24, the child spans 108 to 124; before any
        // entry is read it runs to this cursor's end.
        return new ParcelMapCursor(this.parcel, dataPosition, end, this.indent + "  ", this.schemata, this.readCache, this.writeCache);
    }

    @Override
    public final boolean seekKey(int field) {
        while (this.position < this.endPosition) {
            if (this.key == field) {
                return true;
            }
            // Keys are ordered by their decimal strings, so seeking field 10 stops at key 2
            // because "2" sorts after "10"; the initial -1 sorts before any digit, so the first
            // header gets read.
            if (String.valueOf(this.key).compareTo(String.valueOf(field)) > 0) {
                return false;
            }
            this.parcel.setDataPosition(this.position);
            int length = this.parcel.readInt();
            this.key = this.parcel.readInt();
            this.position += length;
        }
        return this.key == field;
    }

    @Override
    public final void beginEntry(int field) {
        int previousKey = this.lastKey;
        if (previousKey >= 0) {
            // patch the length of the previous entry
            int entryStart = this.offsets.get(previousKey);
            int dataPosition = this.parcel.dataPosition();
            this.parcel.setDataPosition(entryStart);
            // The stored length counts from the entry's header to where the new entry begins.
            this.parcel.writeInt(dataPosition - entryStart);
            this.parcel.setDataPosition(dataPosition);
        }
        this.lastKey = field;
        this.offsets.put(field, this.parcel.dataPosition());
        this.parcel.writeInt(0);
        this.parcel.writeInt(field);
    }

    public ParcelMapCursor(Parcel parcel, int startPosition, int endPosition, String indent, HashMapBase schemata, HashMapBase readCache, HashMapBase writeCache) {
        super(schemata, readCache, writeCache);
        this.parcel = parcel;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.position = startPosition;
        this.indent = indent;
        this.lastKey = -1;
        this.key = -1;
    }
}
