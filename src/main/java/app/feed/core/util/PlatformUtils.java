/*
 * Compares the device's API level with Android 8.0 (26) and 7.0 (24) for features that need them.
 */
package app.feed.core.util;

import android.os.Build;

public class PlatformUtils {

    public static boolean isAtLeastOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isAtLeastNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
