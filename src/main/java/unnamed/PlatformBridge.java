/*
 * The static impl is chosen once, at class load: a RandomProvider when sdkInt is known and below
 * 34, otherwise a ThreadLocalRandomProvider.
 */
package unnamed;

import android.os.Build;

public abstract class PlatformBridge {

    public static final RandomBase impl;

    static {
        Integer sdkInt = AndroidVersion.sdkInt;
        impl = sdkInt != null && sdkInt.intValue() < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? new RandomProvider() : new ThreadLocalRandomProvider();
    }

    public PlatformBridge() {}

    public PlatformBridge(int i) {}
}
