package com.alibaba.tcms;

/**
 * Receives the native library's log lines (NativeLogProxy).
 */
public interface LogMonitorListener {

    void log(int level, String tag, String log);
}
