/*
 * Base of the two cache changes onTileDecoded queues as eviction notices: Tiles (single tiles of
 * a profile) and TileRemoval (a whole profile).
 */
package unnamed;

public abstract class TileOp {
}
