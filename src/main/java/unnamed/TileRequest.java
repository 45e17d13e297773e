/*
 * The parsed JSON header of a binary tile frame: type ("preview" or a tile), id, profile, tile
 * position, pixel size, payload format, payload length and CRC-32 of the payload.
 */
package unnamed;

public final class TileRequest {
    public final String type;
    public final int id;
    public final String profile;
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    public final String format;
    public final int length;
    public final long crc32;

    public TileRequest(String type, int id, String profile, int x, int y, int width, int height, String format,
            int length, long crc32) {
        this.type = type;
        this.id = id;
        this.profile = profile;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.format = format;
        this.length = length;
        this.crc32 = crc32;
    }
}
