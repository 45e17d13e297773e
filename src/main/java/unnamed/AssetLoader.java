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
        SafeLazy safeLazy = new SafeLazy(initializer);
        this.cache = safeLazy;
    }

    /**
     * str is the asset folder being listed and str2 is the prefix put before names stored in path.
     * An entry whose own listing is empty, whether a file or an empty folder, is added as str2
     * plus its name. Any other entry recurses with str2 extended by the name and a slash. Example:
     * with controller/js/app.js, the call ("controller", "") recurses into ("controller/js",
     * "js/") and adds "js/app.js".
     */
    public void collectAssetFiles(String str, String str2, HashSet path) {
        try {
            Context ctx = (Context) this.context;
            String[] list = ctx.getAssets().list(str);
            // A null listing is treated as an empty folder, so the loop does nothing.
            if (list == null) {
                list = new String[0];
            }

            String[] strArr2 = list;
            int length = strArr2.length;
            for (int i = 0; i < length; i++) {
                String child = strArr2[i];
                StringBuilder sb = new StringBuilder();
                sb.append(str);
                sb.append("/");
                sb.append(child);
                String subPath = sb.toString();
                Context context2 = (Context) this.context;
                String[] list2 = context2.getAssets().list(subPath);
                if (list2 == null) {
                    list2 = new String[0];
                }
                if (list2.length == 0) {
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append(str2);
                    sb2.append(child);
                    path.add(sb2.toString());
                } else {
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append(str);
                    sb3.append("/");
                    sb3.append(child);
                    String sb4 = sb3.toString();
                    StringBuilder sb5 = new StringBuilder();
                    sb5.append(str2);
                    sb5.append(child);
                    sb5.append("/");
                    collectAssetFiles(sb4, sb5.toString(), path);
                }
            }
        } catch (Throwable e) {
            // Failures such as an IOException from list are rethrown as they are, even though this
            // method declares no checked exception.
            throw sneakyThrow(e);
        }
    }

    public AssetContent openAsset(String str) throws IOException {
        InputStream inputStream;
        try {
            Context ctx = (Context) this.context;
            // Names are always resolved under the controller/ asset folder. An IOException is
            // replaced by one naming the asset, and the original cause is not kept.
            inputStream = ctx.getAssets().open("controller/".concat(str));
            inputStream.getClass();
        } catch (IOException e) {
            StringBuilder sb = new StringBuilder();
            sb.append("asset not found: ");
            sb.append(str);
            throw new IOException(sb.toString());
        }
        // The length is whatever available() reports right after opening.
        return new AssetContent(inputStream, inputStream.available());
    }

    public AssetLoader() {
        Object obj = new LinkedHashMap();
        this.context = obj;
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
