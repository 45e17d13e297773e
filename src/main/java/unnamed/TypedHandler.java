/*
 * Implements three functional interfaces in one class and picks its behaviour from the kind byte.
 * call supplies a value, extract maps an input object to a derived value, and fold combines an
 * accumulator with a context element. Kind 7 also listens to the engine and hands each status and
 * frame to the open direct screen. The static enabled and sink fields gate diagnostic logging.
 * Static helpers append lines to a rotating diagnostic log file and build argument or index
 * exceptions from message parts. Each kind must be used with the
 * method that handles it, because every method casts its inputs by kind; a mismatch fails with
 * ClassCastException.
 */
package unnamed;

import com.quavebex.direct.android.DirectActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.text.Charsets;

public final class TypedHandler implements FoldFunction, Task, KeyExtractor, MessageListener {
    /** Gates diagnostic logging; nothing turns it off. */
    public static volatile boolean enabled = true;
    /** Set while file logging is on, null otherwise. */
    public static volatile Object sink;

    /**
     * Selects the case in each method; a value with no matching case falls to that method's
     * default branch.
     */
    public final byte kind;

    @Override
    public Object call() {
        // Kinds 3 and 8 load an optional activity class by name and return null if it cannot be
        // found. Every other kind returns the current time in milliseconds, boxed as a Long.
        switch(this.kind) {
            case 3: {
                Class mainActivity = null;
                try {
                    mainActivity = Class.forName("io.github.example.airplay.MainActivity");
                } catch (ClassNotFoundException e) {
                    // the optional activity is absent; null is returned
                }
                return mainActivity;
            }
            case 8: {
                Class mainActivity = null;
                try {
                    mainActivity = Class.forName("io.github.example.airplay.MainActivity");
                } catch (ClassNotFoundException e) {
                    // the optional activity is absent; null is returned
                }
                return mainActivity;
            }
            default:
                return System.currentTimeMillis();
        }
    }

    @Override
    public Object extract(final Object input) {
        try {
            // Kinds 4 and 11 return a tile's x, and kind 6 turns a ServerInfo into JSON text. Kind
            // 5 and all other kinds return a tile's y. Numbers come back boxed as Integer.
            switch(this.kind) {
                case 4: {
                    TileKey tile = (TileKey) input;
                    return tile.tileX;
                }
                case 5: {
                    TileKey tile = (TileKey) input;
                    return tile.tileY;
                }
                case 6: {
                    ServerInfo info = (ServerInfo) input;
                    // For a 1920x1080 display the nested object holds w=1920 and h=1080. Each
                    // address becomes one string element of the array.
                    JSONObject display = new JSONObject().put("w", info.displayWidth).put("h", info.displayHeight);
                    JSONArray addrs = new JSONArray();
                    for (String address : (List<String>) info.addresses) {
                        addrs.put(address);
                    }
                    return new JSONObject().put("app", "sample-receiver").put("proto", 1).put("ver", "1.0.0")
                            .put("name", info.name).put("mode", info.mode).put("flavor", "lite")
                            .put("pairing", info.pairingEnabled).put("display", display).put("addrs", addrs)
                            .toString();
                }
                case 11: {
                    TileKey tile = (TileKey) input;
                    return tile.tileX;
                }
                default: {
                    TileKey tile = (TileKey) input;
                    return tile.tileY;
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public Object fold(final Object input, final Object param) {
        switch(this.kind) {
            case 1: {
                String accumulator = (String) input;
                KeyedEntry element = (KeyedEntry) param;
                // Joins elements into a comma-separated list; starting from an empty string,
                // folding A and then B gives "A, B".
                return accumulator.length() == 0 ? element.toString() : new StringBuilder(accumulator).append(", ").append(element).toString();
            }
            default: {
                CoroutineContext accumulator = (CoroutineContext) input;
                KeyedEntry element = (KeyedEntry) param;
                // Merges element into the accumulator, replacing any entry with the same key and
                // keeping the InterceptorKey entry, if present, outermost. If removing the key
                // leaves the empty context, the element alone is the result.
                CoroutineContext result = element;
                CoroutineContext removed = accumulator.minusKey(element.getKey());
                EmptyContext empty = EmptyContext.INSTANCE;
                if (removed != empty) {
                    InterceptorKey key = InterceptorKey.KEY;
                    BaseDispatcher interceptor = (BaseDispatcher) removed.get(key);
                    // With no interceptor, the element is simply added after the remaining
                    // entries.
                    if (interceptor == null) {
                        result = new CombinedContext(removed, element);
                    } else {
                        CoroutineContext left = removed.minusKey(key);
                        // If the interceptor was the only entry left, the result is element then
                        // interceptor. Otherwise it is rest, element, interceptor, so the
                        // interceptor always stays last.
                        if (left == empty) {
                            result = new CombinedContext(result, interceptor);
                        } else {
                            result = new CombinedContext(new CombinedContext(left, element), interceptor);
                        }
                    }
                }
                return result;
            }
        }
    }

    /**
     * Kind 7 gets the engine's frames and status on the main thread and passes them on to the
     * direct screen while one is open; with no screen they are dropped.
     */
    @Override
    public void onMessage(FrameState frame) {
        DirectActivity activity = DirectRuntime.activity;
        if (activity != null) {
            activity.onFrame(frame);
        }
    }

    @Override
    public void onEvent(ConnectionState state) {
        DirectActivity activity = DirectRuntime.activity;
        if (activity != null) {
            activity.onStatus(state);
        }
    }

    public TypedHandler(byte type) {
        this.kind = type;
    }

    public static void appendLog(String tag, String text, Throwable throwable) {
        // Holding FileLog.LOCK lets only one thread at a time write, rotate the file or
        // replace the shared writer.
        synchronized (FileLog.LOCK) {
            File file = FileLog.logDir;
            // A null log directory means logging is not set up, so the call does nothing.
            if (file == null) {
                return;
            }
            try {
                file.mkdirs();
                File f = new File(file, "direct.log");
                // Past 512 KiB the file is rotated. The open writer is closed, the old backup
                // deleted, and the current file renamed to direct.log.1, leaving at most two
                // files.
                if (f.length() > 524288L) {
                    FileLog.closeWriter();
                    new File(file, "direct.log.1").delete();
                    f.renameTo(new File(file, "direct.log.1"));
                }
                BufferedWriter bufferedWriter = FileLog.logWriter;
                // The writer is opened lazily in append mode and cached, so after a rotation the
                // next write creates a fresh file.
                if (bufferedWriter == null) {
                    bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f, true), Charsets.UTF_8));
                    FileLog.logWriter = bufferedWriter;
                }
                // Each entry reads timestamp, thread name/tag: text. When a throwable is given,
                // its class name and message follow on an indented second line.
                bufferedWriter.write(FileLog.DATE_FORMAT.format(new Date()));
                bufferedWriter.write(" ");
                bufferedWriter.write(Thread.currentThread().getName());
                bufferedWriter.write("/");
                bufferedWriter.write(tag);
                bufferedWriter.write(": ");
                bufferedWriter.write(text);
                bufferedWriter.write("\n");
                if (throwable != null) {
                    bufferedWriter.write("  ");
                    bufferedWriter.write(throwable.getClass().getName());
                    bufferedWriter.write(": ");
                    String message = throwable.getMessage();
                    if (message == null) {
                        message = "";
                    }
                    bufferedWriter.write(message);
                    bufferedWriter.write("\n");
                }
                // Flushing after every entry puts each line in the file before the lock is
                // released.
                bufferedWriter.flush();
            } catch (IOException ex) {
                FileLog.closeWriter();
            } catch (RuntimeException ex) {
                FileLog.closeWriter();
            }
        }
    }

    public static void throwIllegalArgument(String message, int index, Object value) {
        // Index and value are appended right after the message with no separators, so "bad " with
        // 3 and "x" gives "bad 3x".
        StringBuilder sb = (new StringBuilder(message)).append(index);
        sb.append(value);
        throw new IllegalArgumentException(sb.toString());
    }

    public static void throwIndexOutOfBounds(String message, int index, Object value, int size) {
        // Parts are joined in the order message, index, value, size, with no separators between
        // them.
        throw new IndexOutOfBoundsException((new StringBuilder(message)).append(index).append(value).append(size).toString());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
