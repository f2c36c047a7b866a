package com.ali.user.mobile.core.thread;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread, after what is already queued there. */
public class MainThreadExecutor {

    public static void execute(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
