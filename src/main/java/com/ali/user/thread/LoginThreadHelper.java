package com.ali.user.thread;

import android.os.Handler;
import android.os.Looper;

public class LoginThreadHelper {

	/** Runs the task on the main thread, after what is already queued there. */
	public static void runOnUIThread(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}
}
