package com.taobao.wswitch.util;

import android.util.Log;

/**
 * Log of the config centre, tagged with a module name; a release build writes warnings and errors
 * only.
 */
public class ConfigLogger {
    private static volatile boolean isRelease = false;

    public static void setIsRelease(boolean release) {
        isRelease = release;
    }

    public static void Logd(String module, String msg) {
        if (!isRelease) {
            Log.d(module, "" + msg);
        }
    }

    public static void Logi(String module, String msg) {
        if (!isRelease) {
            Log.i(module, "" + msg);
        }
    }

    public static void Logw(String module, String msg) {
        Log.w(module, "" + msg);
    }

    public static void Loge(String module, String msg) {
        Log.e(module, "" + msg);
    }
}
