/*
 * Wraps android.util.Log statically: print logs at info level under a fixed tag, and the other
 * methods take the caller's tag.
 */
package com.obrevan.flashlight.util;

import android.util.Log;

/**
 * The app's log, written with android.util.Log.
 */
public class DebugLog {

    public static void print(String msg) {
        Log.i("DebugLog", msg);
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
