package mtopsdk.common.util;

import android.util.Log;

/**
 * Log facade of the sdk. Used statically (d/i/w/e with a tag) or as a builder that collects one
 * line through append() and writes it with d().
 */
public class TBSdkLog {

    private final String tag;
    private final StringBuilder line = new StringBuilder();

    public TBSdkLog(String tag) {
        this.tag = tag;
    }

    public TBSdkLog append(Object value) {
        line.append(value);
        return this;
    }

    /**
     * Writes the collected line at debug level.
     */
    public void d() {
        d(tag, line.toString());
    }

    /**
     * True when debug output is enabled for the sdk, so callers can skip building long messages.
     */
    public static boolean isPrintLog() {
        return Log.isLoggable("mtopsdk", Log.DEBUG);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, "" + msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, "" + msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, "" + msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        Log.w(tag, "" + msg, t);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, "" + msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, "" + msg, t);
    }
}
