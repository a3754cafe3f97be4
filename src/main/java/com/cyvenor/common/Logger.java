/*
 * Static wrappers over android.util.Log: debug writes at DEBUG, both log methods at INFO (one with
 * a throwable), and error at ERROR, all under the tag the caller passes.
 */
package com.cyvenor.common;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log under the caller's tag.
 */
public class Logger {
    public static void debug(final String tag, final String message) {
        Log.d(tag, message);
    }

    public static void log(final String tag, final String message) {
        Log.i(tag, message);
    }

    public static void log(final String tag, final String message, final Throwable throwable) {
        Log.i(tag, message, throwable);
    }

    public static void error(final String tag, final String message) {
        Log.e(tag, message);
    }
}
