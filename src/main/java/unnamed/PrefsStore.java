/*
 * One class serves four roles, chosen by the constructor. Its single storage field holds one of
 * the following: an ArrayList of LruCache groups or an ArrayDeque from the byte constructor, a
 * byte array, a Socket, or the app's quavebex_direct SharedPreferences. Each method casts storage
 * to the type it expects, so calling a method on an instance built for another role throws
 * ClassCastException. call closes the socket, and the preference getters read the pairing, port
 * and calibration values. sortedKeys and touch search the group list by name, and touch moves the
 * match to the end.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;

public final class PrefsStore implements Task {
    public final Object storage;

    public PrefsStore(byte kind) {
        // Only kind 4 builds the list used by sortedKeys and touch; every other value, such as the
        // 3 that Session passes, gets an ArrayDeque.
        switch (kind) {
            case 4:
                this.storage = new ArrayList<>();
                return;
            default:
                this.storage = new ArrayDeque();
                return;
        }
    }

    public PrefsStore(byte[] data) {
        this.storage = data;
    }

    /**
     * The server argument is not stored; only the socket is kept, for call to close.
     */
    public PrefsStore(HttpServer server, Socket data) {
        this.storage = data;
    }

    public PrefsStore(Context context) {
        // The preferences come from the application context.
        this.storage = context.getApplicationContext().getSharedPreferences("quavebex_direct", Context.MODE_PRIVATE);
    }

    @Override
	public Object call() {
        Socket sock = (Socket) this.storage;
        try {
            // A failure to close is ignored, and Unit is returned either way.
            sock.close();
        } catch (IOException ioException) {
        }
        return Unit.INSTANCE;
    }

    public final boolean isPairingEnabled() {
        SharedPreferences prefs = (SharedPreferences) this.storage;
        // Pairing counts as enabled when the key was never written.
        return prefs.getBoolean("pairing_enabled", true);
    }

    public final int getPort() {
        SharedPreferences prefs = (SharedPreferences) this.storage;
        // Example: a stored 80 or 70000 gives 8899, while 9000 is returned unchanged.
        int port = prefs.getInt("port", 8899);
        // ports outside 1024..65535 fall back to the default
        if (port >= 1024 && port < 65536) {
            return port;
        }
        return 8899;
    }

    public final List sortedKeys(String name) {
        ArrayList<LruCache> lruCaches = (ArrayList<LruCache>) this.storage;
        LruCache subGroup = null;
        for (LruCache entry : lruCaches) {
            // The first group with a matching name wins; later groups with the same name are never
            // looked at.
            if (entry.name.equals(name)) {
                subGroup = entry;
                break;
            }
        }
        if (subGroup != null) {
            Set keySet = subGroup.entries.keySet();
            if (keySet != null) {
                // Sorting works on a copied list, so the group's entry map is left unchanged.
                List keys = CollectionsKt.toList(keySet);
                KeyExtractor[] selectors = {new TypedHandler((byte) 11), new TypedHandler((byte) 12)};
                return CollectionsKt.sortedWith(keys, new KeyChainComparator(selectors));
            }
        }
        // A missing group gives the shared empty list.
        return Collections.EMPTY_LIST;
    }

    public final Pair loadCalibration() {
        SharedPreferences prefs = (SharedPreferences) this.storage;
        Double pxPerCm = null;
        String savedPx = prefs.getString("calib_px_per_cm", null);
        // Both values are stored as strings; a missing key or text that does not parse as a number
        // ends in null.
        if (savedPx != null && (pxPerCm = NumberParser.parseDoubleOrNull(savedPx)) != null) {
            double px = pxPerCm.doubleValue();
            Double cmPerBox = null;
            String savedCm = prefs.getString("calib_box_size_cm", null);
            if (savedCm != null && (cmPerBox = NumberParser.parseDoubleOrNull(savedCm)) != null) {
                double cm = cmPerBox.doubleValue();
                // NaN or infinite values are rejected too, so a returned pair always holds two
                // finite numbers; for example, 12.5 and 1 give (12.5, 1.0).
                if (!(Double.isNaN(px) || Double.isInfinite(px) || Double.isNaN(cm) || Double.isInfinite(cm))) {
                    return new Pair(pxPerCm, cmPerBox);
                }
            }
        }
        return null;
    }

    /** Returns the first group with that name, or null if absent, without reordering the list. */
    public final LruCache find(String groupName) {
        ArrayList<LruCache> lruCaches = (ArrayList<LruCache>) this.storage;
        for (LruCache entry : lruCaches) {
            if (entry.name.equals(groupName)) {
                return entry;
            }
        }
        return null;
    }

    /** Moves the named group to the end of the list and returns it, or null if absent. */
    public final LruCache touch(String groupName) {
        ArrayList<LruCache> lruCaches = (ArrayList<LruCache>) this.storage;
        // foundIdx stays -1 when no group matches, and the method then returns null without
        // changing the list.
        int foundIdx = -1;
        int idx = 0;
        for (LruCache entry : lruCaches) {
            if (entry.name.equals(groupName)) {
                foundIdx = idx;
                break;
            }
            idx++;
        }
        if (foundIdx < 0) return null;
        // Removing and then appending keeps the other groups in their order: touching A in A,B,C
        // gives B,C,A.
        LruCache group = lruCaches.remove(foundIdx);
        lruCaches.add(group);
        return group;
    }
}
