package com.mividex.es_authenticator.view;

import android.content.Context;

public class DensityUtils {
    /**
     * Converts dp to whole pixels for the screen's density, rounding to the nearest pixel.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
