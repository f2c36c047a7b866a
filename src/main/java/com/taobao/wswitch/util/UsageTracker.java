package com.taobao.wswitch.util;

import com.taobao.statistic.TBS;

/**
 * Sends the config centre's usage events (page, event id, arguments) to the statistics SDK.
 */
public class UsageTracker {

    public static void log(String page, int eventId, String arg1, String arg2) {
        log(page, eventId, arg1, arg2, null);
    }

    /**
     * @param args extra "key=value" texts
     */
    public static void log(String page, int eventId, String arg1, String arg2, String arg3, String... args) {
        try {
            TBS.Ext.commitEvent(page, eventId, arg1, arg2, arg3, args);
        } catch (Throwable t) {
            ConfigLogger.Logw("ConfigContainer", "usage log failed: " + t);
        }
    }
}
