/*
 * A binary tile frame that failed validation: the tileNack reason and, when the header could be
 * parsed, the tile request it described. ValidFrame is the accepted counterpart.
 */
package unnamed;

public final class Rejected extends CodeUtils {
    public final String reason;
    public final TileRequest header;

    public Rejected(String reason, TileRequest header) {
        this.reason = reason;
        this.header = header;
    }
}
