/*
 * A binary tile frame that passed every check: its header fields and its payload bytes.
 */
package unnamed;

public final class ValidFrame extends CodeUtils {
    public final TileRequest tile;
    public final byte[] payload;

    public ValidFrame(TileRequest tile, byte[] payload) {
        this.tile = tile;
        this.payload = payload;
    }
}
