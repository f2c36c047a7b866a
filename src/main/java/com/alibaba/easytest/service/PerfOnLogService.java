/*
 * Runs LogcatRunner.runLogcat about every 500 ms. It uses a Handler bound to the thread that built
 * the service, the main thread, starting on each start command and stopping on destroy.
 */
package com.alibaba.easytest.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.alibaba.easytest.Util.LogcatRunner;

public class PerfOnLogService extends Service {

	private Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Removing first keeps one repeating chain across repeated start commands.
		handler.removeCallbacks(logcatTask);
		handler.postDelayed(logcatTask, 500);// 延时语句
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(logcatTask);
		super.onDestroy();
	}

	private Runnable logcatTask = new Runnable() {
		@Override
		public void run() {
			LogcatRunner.runLogcat(PerfOnLogService.this);
			handler.postDelayed(this, 500);
		}
		
	};
}
