/*
 * Static bridge that forwards a level, tag and message to the listener registered with
 * LogMonitorManager, dropping the message when no listener is set.
 */
package com.alibaba.tcms.util;

import android.util.Log;

import com.alibaba.tcms.LogMonitorListener;
import com.alibaba.tcms.LogMonitorManager;

public class NativeLogProxy {

    public static void nativeLog(int level, String tag, String log) {
        Log.i("nativeLog", "begin native log");
        LogMonitorListener logMonitorListener = LogMonitorManager.getInstance().getMonitorListener();
        if (null != logMonitorListener) {
            logMonitorListener.log(level, tag, log);
        }
    }

}
