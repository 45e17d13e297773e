/*
 * Holds the connectivity manager, its network callback, the shared state that the callback fills
 * in, a started flag and an optional change listener.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;

public final class NetworkMonitor {
     public final ConnectivityManager connectivityManager;
     public boolean started;
     public final NetworkMonitorCallback callback;
     public ChangeListener listener;

    public NetworkMonitor(Context context) {
        Object service = context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager = (ConnectivityManager) service;
        callback = new NetworkMonitorCallback(this);
    }

    /**
     * Field initialisers run before the constructor body, so state already exists when the
     * callback is created.
     */
    public final AssetLoader state = new AssetLoader();

}
