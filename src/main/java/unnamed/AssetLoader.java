/*
 * Wraps asset access and, depending on the constructor used, unrelated payloads in the same two
 * fields. With a Context, collectAssetFiles walks the asset tree recursively and gathers the
 * relative paths of leaf entries into a caller's set. openAsset opens one entry under the
 * controller/ folder and pairs its stream with a length. The other constructors put a map, or a
 * request and a JSON object, into context and cache. Because the asset methods cast context to
 * Context, they only work on instances built from a Context.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;

public final class AssetLoader {
    /**
     * Holds a Context, a LinkedHashMap or an IdentifiedRequest, depending on the constructor; the
     * asset methods cast it to Context.
     */
    public final Object context;
    public Object cache;

    public AssetLoader(Context context) {
        this.context = context;
        FunctionAdapter initializer = new FunctionAdapter(this, (byte) 0);
        this.cache = new SafeLazy(initializer);
    }

    /**
     * folder is the asset folder being listed and prefix is put before names stored in paths.
     * An entry whose own listing is empty, whether a file or an empty folder, is added as prefix
     * plus its name. Any other entry recurses with prefix extended by the name and a slash. Example:
     * with controller/js/app.js, the call ("controller", "") recurses into ("controller/js",
     * "js/") and adds "js/app.js".
     */
    public void collectAssetFiles(String folder, String prefix, HashSet paths) {
        try {
            Context ctx = (Context) this.context;
            String[] list = ctx.getAssets().list(folder);
            // A null listing is treated as an empty folder, so the loop does nothing.
            if (list == null) {
                list = new String[0];
            }

            for (String child : list) {
                String subPath = folder + "/" + child;
                String[] childList = ctx.getAssets().list(subPath);
                if (childList == null) {
                    childList = new String[0];
                }
                if (childList.length == 0) {
                    paths.add(prefix + child);
                } else {
                    collectAssetFiles(subPath, prefix + child + "/", paths);
                }
            }
        } catch (Throwable e) {
            // Failures such as an IOException from list are rethrown as they are, even though this
            // method declares no checked exception.
            throw sneakyThrow(e);
        }
    }

    public AssetContent openAsset(String name) throws IOException {
        InputStream inputStream;
        try {
            Context ctx = (Context) this.context;
            // Names are always resolved under the controller/ asset folder. An IOException is
            // replaced by one naming the asset, and the original cause is not kept.
            inputStream = ctx.getAssets().open("controller/".concat(name));
            inputStream.getClass();
        } catch (IOException e) {
            throw new IOException("asset not found: " + name);
        }
        // The length is whatever available() reports right after opening.
        return new AssetContent(inputStream, inputStream.available());
    }

    public AssetLoader() {
        this.context = new LinkedHashMap();
    }

    public AssetLoader(IdentifiedRequest context, JsonObject obj) {
        obj.getClass();
        this.context = context;
        this.cache = obj;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
