/*
 * Holds a fixed-size byte grid stored row by row, read and written by (x, y) and rendered as text
 * at two characters per cell.
 */
package unnamed;

public final class ByteGrid {

    public final byte[][] cells;
    public final int width;
    public final int height;

    public ByteGrid(int width, int height)  {
        // The outer array is indexed by y, so get and set index cells[y][x].
        cells = new byte[height][width];
        this.width = width;
        this.height = height;
    }

    public final byte get(int x, int y) {
        return cells[y][x];
    }

    public final void set(int x, int y, int value) {
        // The int is narrowed to a byte and keeps only its low 8 bits, so 257 is stored as 1.
        cells[y][x] = (byte) value;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder(2 + 2 * width * height);

        int width = this.width;
        for (byte[] row : cells) {
            for (int x = 0; x < width; ++x) {
                // Only 0 and 1 print as digits; any other byte, such as -1, prints as two spaces
                // so columns stay aligned.
                switch (row[x]) {
                    case 0:
                        builder.append(" 0");
                        break;
                    case 1:
                        builder.append(" 1");
                        break;
                    default:
                        builder.append("  ");
                }
            }

            builder.append('\n');
        }

        return builder.toString();
    }
}
