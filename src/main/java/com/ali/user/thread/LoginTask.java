/*
 * Base for login work run as a Runnable: subclasses put their work in excuteTask, and any
 * Exception it throws resets the login flag and is logged instead of leaving the thread.
 */
package com.ali.user.thread;

import android.util.Log;

import com.ali.user.constants.LoginStatus;

public abstract class LoginTask implements Runnable {
    public static final String TAG = "LoginTask";

    @Override
    public void run() {
        try {
            // Only Exception is caught; an Error thrown here still propagates and leaves the login
            // flag as it was.
            excuteTask();
        } catch (Exception e) {
            LoginStatus.resetLoginFlag();
            Log.w(TAG, "LoginTask excute failed, reset login status; message=" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 任务执行，子类必须实现
     */
    public abstract void excuteTask();
}
