/*
 * Converts dp to pixels by the screen density, rounding to the nearest whole pixel.
 */
package com.mividex.esqrscanner.util;

import android.content.Context;

public final class DensityUtil {
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
