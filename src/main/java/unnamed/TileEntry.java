/*
 * Holds a tile key together with a value, both fixed at construction.
 */
package unnamed;

public final class TileEntry {
	public final TileKey key;

	public final Object value;

	public TileEntry(TileKey key, Object value) {
		this.key 	= key;
		this.value  = value;
	}
}
