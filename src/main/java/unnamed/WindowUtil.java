/*
 * Lets window content lay out without the decor view applying system-bar insets.
 */
package unnamed;

import android.view.Window;

/**
 * Utility methods for updating the window.
 */
public abstract class WindowUtil {

  /**
   * Sets the window to draw underneath the system UI.
   *
   * @param window the window to update
   */
  public static void setEdgeToEdge(Window window) {
    // setDecorFitsSystemWindows exists only from API level 30.
    window.setDecorFitsSystemWindows(false);
  }

}
