/*
 * Eagerly built singleton holding one LogMonitorListener. setListener replaces any earlier one,
 * and getMonitorListener returns null until a listener is set.
 */
package com.alibaba.tcms;

public class LogMonitorManager {

    private static LogMonitorManager instance = new LogMonitorManager();

    public static LogMonitorManager getInstance() {
        return instance;
    }

    private LogMonitorListener mListener;

    public void setListener(LogMonitorListener listener) {
        this.mListener = listener;
    }

    public LogMonitorListener getMonitorListener() {
        return mListener;
    }
}
