/*
 * An opened asset stream paired with its length; a negative length means the length is unknown.
 */
package unnamed;

import java.io.InputStream;

public final class AssetContent {
    public final InputStream input;
    public final long length;

    public AssetContent(InputStream input, long length) {
        this.input = input;
        this.length = length;
    }
}
