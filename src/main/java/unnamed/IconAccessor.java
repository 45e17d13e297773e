/*
 * Static helpers that cast an Object to android.graphics.drawable.Icon and read its resource id,
 * resource package, type or URI; a non-Icon argument fails with ClassCastException.
 */
package unnamed;

import android.graphics.drawable.Icon;
import android.net.Uri;

public abstract class IconAccessor {
    public static int getResId(Object obj) {
        Icon icon = (Icon) obj;
        return icon.getResId();
    }

    public static String getResPackage(Object obj) {
        Icon icon = (Icon) obj;
        return icon.getResPackage();
    }

    public static int getType(Object obj) {
        Icon icon = (Icon) obj;
        return icon.getType();
    }

    public static Uri getUri(Object obj) {
        Icon icon = (Icon) obj;
        return icon.getUri();
    }
}
