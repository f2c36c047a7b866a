/*
 * Passes the SDK's log lines to Android's Log at debug, verbose or error level.
 */
package com.ali.user.mobile.core.log;

import android.util.Log;

/** The login SDK's log. */
public class AliUserLog {

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into the text "null".
        Log.d(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
