/*
 * Static helpers that read the screen's size class and pixel size from a context's resources.
 */
package com.daldetro.app;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class DisplayUtils {

    private DisplayUtils() { }

    /**
     * The screen's size class is large or extra large.
     */
    static boolean isLargeScreen(final Context context) {
        // The mask keeps only the size bits, and the size constants rise from small to extra
        // large, so >= LARGE covers both.
        final int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's width in portrait, its shorter side, in pixels.
     */
    static int getScreenWidth(final Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The minimum is the same whichever way the device is turned, for example 1080 for 1920 by
        // 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
