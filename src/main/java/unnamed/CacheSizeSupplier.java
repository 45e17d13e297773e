/*
 * Computes an integer on demand from a ServerAddresses holder, with kind choosing the formula.
 * Kind 0 reads the app's memory class from ActivityManager and falls back to 64. Other kinds
 * combine the display size with the integer held in holder.lazyMemoryClass.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;

public final class CacheSizeSupplier implements Task {
    public final byte kind;
    public final ServerAddresses holder;

    public CacheSizeSupplier(ServerAddresses holder, byte b) {
        this.kind = b;
        this.holder = holder;
    }

    // Kind 0 yields the app's memory class; otherwise a size derived from the display and memory class
    @Override
    public Object call() {
        byte b = this.kind;
        ServerAddresses holder = this.holder;
        switch (b) {
            case 0:
                ActivityManager activityManager = null;
                Object systemService = ((Context) holder.context).getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                if (systemService instanceof ActivityManager) {
                    activityManager = (ActivityManager) systemService;
                }

                // If the service is missing or is not an ActivityManager, 64 is returned.
                return Integer.valueOf(activityManager != null ? activityManager.getMemoryClass() : 64);
            default:
                Pair size = CodeUtils.getDisplaySize((Context) holder.context);

                int width = ((Number) size.first).intValue();

                int height = ((Number) size.second).intValue();

                int memoryClass = ((Number) ((SafeLazy) holder.lazyMemoryClass).getValue()).intValue();

                // The base is 8, raised to 16 above 96 and to 32 above 192.
                int cacheSize = 8;
                if (memoryClass > 96) {
                    cacheSize = 16;
                    if (memoryClass > 192) {
                        cacheSize = 32;
                    }
                }
                // With a known display, the 512-pixel tile counts in each direction, rounded up,
                // are multiplied to give n. The candidate is n plus half of n rounded up, kept at
                // least at the base and capped at 1024. Example: 1080x2400 gives 3*5 = 15 tiles
                // and 15 + 8 = 23, so a base of 16 becomes 23 while a base of 32 stays 32.
                if (width > 0 && height > 0) {
                    int paddedWidth = (width + 512) - 1;

                    int rows = ((height + 512) - 1) / 512;

                    int tiles = (paddedWidth / 512) * rows;

                    int candidate = Math.max(cacheSize, ((tiles + 1) / 2) + tiles);

                    cacheSize = candidate > 1024 ? 1024 : candidate;
                }
                return Integer.valueOf(cacheSize);
        }
    }
}
