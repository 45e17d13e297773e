/*
 * Holds the process-wide state of the runtime in static fields and starts or stops its engine.
 * configure is serialized on INSTANCE and checks that appContext and deviceName are already set. On
 * the first call it wires a NetworkMonitor, storage and collaborators into a DirectEngine, then
 * posts a task that starts the server with a port, a pairing flag and a pairing code; later calls
 * only forward the pairing flag. shutdown detaches the network callback, clears runtime so the
 * next configure builds a fresh engine, and stops the engine's executors.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import com.quavebex.direct.android.DirectActivity;

import java.util.Locale;
import java.util.Objects;
import java.security.SecureRandom;

public final class DirectRuntime {

    public static final DirectRuntime INSTANCE = new DirectRuntime();

    /**
     * volatile, so a write from one thread is seen by readers on other threads without locking.
     */
    public volatile static DirectActivity activity;
    public static Context appContext;
    public static NetworkMonitor networkMonitor;
    public static DirectEngine runtime;
    public static DeviceName deviceName;

    /**
     * Runnables posted to this handler run on the main thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final MainThreadExecutor registry = new MainThreadExecutor();
    public static final TypedHandler sequence = new TypedHandler((byte) 7);

    public static PrefsStore wrapContext(final Context context) {
        // Always works from the application context; requireNonNull fails with
        // NullPointerException if that is null.
        return new PrefsStore(Objects.requireNonNull(context.getApplicationContext()));
    }

    /**
     * Builds and starts the engine on the first call; later calls only pass the current
     * pairing mode to the running engine.
     */
    public static void configure(final Context context) {
        final boolean pairingEnabled;
        // The same lock guards both the check and the assignment of runtime, so two concurrent
        // first calls cannot both build an engine.
        synchronized (INSTANCE) {
            Context appCtx = appContext;
            if (appCtx == null) {
                throw new IllegalStateException("DirectRuntime.configure was not called");
            }

            DeviceName name = deviceName;
            if (name == null) {
                throw new IllegalStateException("DirectRuntime.configure was not called");
            }

            DirectEngine engine = runtime;
            String pairingCode = null;
            if (engine == null) {
                PrefsStore storage = DirectRuntime.wrapContext(context);
                NetworkMonitor monitor = networkMonitor;
                if (monitor == null) {
                    // An existing monitor is reused across engines, so a configure after shutdown
                    // does not create a second one.
                    monitor = new NetworkMonitor(appCtx);
                    networkMonitor = monitor;
                }
                ServerAddresses serverAddresses = new ServerAddresses(appCtx, name, monitor);
                TypedHandler log = new TypedHandler((byte) 8);
                AssetLoader assetLoader = new AssetLoader(appCtx);
                DirectEngine newEngine = new DirectEngine(
                        serverAddresses,
                        log,
                        assetLoader,
                        storage,
                        CodeUtils.createConfig(appCtx),
                        sequence,
                        registry,
                        new TypedHandler((byte) 6)
                );
                runtime = newEngine;
                EngineAction listener = new EngineAction(newEngine, (byte) 5);
                // The listener is set before the callback is registered, so the first network
                // event already reaches the new engine.
                monitor.listener = listener;
                // Watch networks that offer internet access
                if (!monitor.started) {
                    NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
                    try {
                        monitor.connectivityManager.registerNetworkCallback(request, monitor.callback);
                        monitor.started = true;
                    } catch (RuntimeException e) {
                        // A failed registration does not stop startup: the engine still starts,
                        // and registration is tried again the next time an engine is built,
                        // because started stays false.
                        monitor.started = false;
                    }
                }
                engine = newEngine;
                int port = storage.getPort();
                pairingEnabled = storage.isPairingEnabled();

                // A stored pending code is used once, and only when it is well-formed
                String pendingCode = ((SharedPreferences) storage.storage).getString("pending_pairing_code", null);
                if (pendingCode != null && !PairingPatterns.PAIRING_CODE_PATTERN.pattern.matcher(pendingCode).matches()) {
                    pendingCode = null;
                }
                if (pendingCode != null) {
                    SharedPreferences.Editor editor = ((SharedPreferences) storage.storage).edit();
                    editor.remove("pending_pairing_code");
                    editor.apply();
                    if (PairingPatterns.PAIRING_CODE_PATTERN.pattern.matcher(pendingCode).matches()) {
                        pairingCode = pendingCode;
                    }
                }
                if (pairingCode == null) {
                    SecureRandom random = new SecureRandom();
                    // nextInt(1000000) gives 0 to 999999, and %06d pads the result to six digits,
                    // so 42 becomes "000042".
                    pairingCode = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
                }
                engine.post(new ServerStartTask(engine, port, pairingEnabled, pairingCode));
                return;
            }

            // Later calls read the pairing flag again from a fresh PrefsStore and pass no port or
            // pairing code.
            pairingEnabled = DirectRuntime.wrapContext(context).isPairingEnabled();
            engine.post(new PairingUpdate(engine, pairingEnabled, null));
        }
    }

    /**
     * Stops the engine and unregisters the network callback.
     */
    public final synchronized void shutdown() {
        // Without a running engine nothing is torn down, including the network monitor.
        DirectEngine engine = runtime;
        if (engine == null) {
            return;
        }

        NetworkMonitor monitor = networkMonitor;
        if (monitor != null) {
            // The listener is cleared first, so no network event is delivered to an engine that is
            // stopping.
            monitor.listener = null;
            if (monitor.started) {
                try {
                    // ConnectivityManager throws IllegalArgumentException for a callback it does
                    // not know; that case is ignored, and started is reset either way.
                    monitor.connectivityManager.unregisterNetworkCallback(monitor.callback);
                } catch (IllegalArgumentException e) {
                }
                monitor.started = false;
            }
        }
        // runtime is cleared before the final action is posted, so a configure that runs
        // afterwards builds a new engine instead of reusing this one.
        runtime = null;
        engine.post(new EngineAction(engine, (byte) 1));
        // The final action is already posted when scheduler and then decodePool are shut down.
        engine.scheduler.shutdown();
        engine.decodePool.shutdownNow();
    }
}
