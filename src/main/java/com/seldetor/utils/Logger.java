/*
 * Writes the app's log lines to logcat under one tag: log for information, debug for detail,
 * warn for misuse.
 */
package com.seldetor.utils;

import android.util.Log;

public class Logger {

    private static final String TAG = "voice_tool";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }
}
