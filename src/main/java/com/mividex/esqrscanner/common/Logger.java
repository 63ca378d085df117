package com.mividex.esqrscanner.common;

import android.util.Log;

/**
 * The scanner's log calls, written to the platform log.
 */
public final class Logger {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
