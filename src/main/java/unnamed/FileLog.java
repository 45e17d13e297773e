/*
 * Turns file logging on or off by setting or clearing TypedHandler's shared sink, holding LOCK so
 * that concurrent toggles do not interleave. Each call first closes any open writer and clears
 * logDir. Enabling twice therefore starts afresh, and disabling leaves no writer or directory set.
 */
package unnamed;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Switches the diagnostic log that is written to the app's "logs" directory on and off.
 */
public abstract class FileLog {

  public static final Object LOCK = new Object();

  public static File logDir;
  public static BufferedWriter logWriter;

  public static void setEnabled(Context context, boolean enabled) {
    synchronized(LOCK) {
      closeWriter();
      logDir = null;
      if (enabled) {
        logDir = new File(context.getApplicationContext().getFilesDir(), "logs");
        TypedHandler.sink = new TypedHandler((byte) 0);
        if (TypedHandler.enabled && TypedHandler.sink != null) {
          try {
            // When diagnostics are on, a first entry is written; a failure here is swallowed so it
            // does not abort enabling.
            TypedHandler.appendLog("DirectFileLog", "diagnostic log enabled", null);
          } catch (Throwable e) {
            // Ignore
          }
        }
      } else {
        TypedHandler.sink = null;
      }
    }
  }

  /**
   * Locale.US keeps digits and separators fixed whatever the device locale.
   */
  public static final SimpleDateFormat DATE_FORMAT =
      new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

  public static void closeWriter() {
    try {
      if (logWriter != null) {
        logWriter.close();
      }
    } catch (IOException e) {
      // Ignore
    }
    // The writer is cleared even when close fails, so a broken writer is never reused.
    logWriter = null;
  }

}
