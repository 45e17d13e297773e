/*
 * A decoded tile or preview: a premultiplied ARGB_8888 bitmap and its size in pixels.
 */
package unnamed;

import android.graphics.Bitmap;

public final class DecodedTile {
    public final Bitmap bitmap;
    public final int width;
    public final int height;

    public DecodedTile(Bitmap bitmap, int width, int height) {
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
    }
}
