/*
 * Holds a tile key together with a value, both fixed at construction.
 */
package unnamed;

public final class Pair {
	public final TileKey key;

	public final Object value;

	public Pair(TileKey key, Object value) {
		this.key 	= key;
		this.value  = value;
	}
}
