/*
 * Reads Build.VERSION.SDK_INT by reflection once, at class load, so this code also runs where
 * Android classes are absent.
 */
package unnamed;

/** Best-effort runtime SDK version, or null when it cannot be read. */
public abstract class AndroidVersion {
    public static final Integer sdkInt = values();

    private static Integer values() {
        Integer sdkInt = null;
        try {
            Class<?> build = Class.forName("android.os.Build$VERSION");
            Object value = build.getField("SDK_INT").get(null);
            if (value instanceof Integer) sdkInt = (Integer) value;
        } catch (Throwable ignored) {
        }
        // Zero or negative values count as unreadable.
        if (sdkInt == null || sdkInt <= 0) return null;
        return sdkInt;
    }
}
