/*
 * Base service that queues each start intent onto one background HandlerThread, so a subclass's
 * onHandleIntent runs on that thread one intent at a time, in arrival order. onCreate must build
 * the thread and handler before onStart can post to them, and onDestroy stops the looper. It never
 * calls stopSelf, so it keeps running after its queue empties.
 */
package com.alibaba.tcms.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.alibaba.tcms.utils.PushLog;

public abstract class TCMSIntentService extends Service {
	
	private String mName;
	private boolean mRedelivery;
	private volatile ServiceHandler mServiceHandler;
	private volatile Looper mServiceLooper;
	private volatile HandlerThread thread;
	
	public TCMSIntentService(String name) {
		mName = name;
	}

	public void setIntentRedelivery(boolean enabled) {
		mRedelivery = enabled;
	}
	
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			onHandleIntent((Intent)msg.obj);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();		
		thread = new HandlerThread("IntentService[" + mName + "]");
		thread.start();
		
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);		
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		PushLog.d("TCMSService", "onStart----");
		Message msg = mServiceHandler.obtainMessage();
		// startId is carried in the message, but handleMessage only reads obj.
		msg.arg1 = startId;
		msg.obj = intent;
		mServiceHandler.sendMessage(msg);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		// START_STICKY lets the system restart the service after a kill, passing a null intent;
		// with intent redelivery enabled, START_REDELIVER_INTENT passes the pending intent again.
		return mRedelivery ? Service.START_REDELIVER_INTENT : Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		// The null check skips teardown when no looper was ever built.
		if(mServiceLooper != null){
			// quit discards messages still queued, so intents not yet handled are dropped.
			mServiceLooper.quit();
			thread = null;
			mServiceLooper = null;
			mServiceHandler = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Called on the worker thread; intent can be null when the system restarts the service under
	 * START_STICKY.
	 */
	protected abstract void onHandleIntent(Intent intent);
}
