/*
 * Keeps a push connection alive by using AlarmManager to wake the device on a schedule and wake
 * locks to keep the CPU running. startAwake arms a repeating guide alarm and a waking alarm. Each
 * guide broadcast re-arms the waking alarm. Each waking broadcast briefly holds a wake lock when a
 * network is active, then schedules the next wake-up through resetWakeupAlarm. Wake-ups are spaced
 * by the heartbeat's remaining time, by 8 minutes, or by an hour between midnight and 06:00. All
 * state sits in one shared instance that recycle tears down.
 */
package com.alibaba.tcms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.alibaba.tcms.service.TCMPush;
import com.alibaba.tcms.util.PhoneState;
import com.alibaba.tcms.utils.PushLog;

import java.util.Calendar;

/**
 * @info 唤醒设备
 * 
 */
public class WakeupAlarmManager {

	/**
	 * Set once in init and used to reach system services and to build the PendingIntents.
	 */
	private Context context;
	private AlarmManager alarmManager;
	/**
	 * Holds the pending waking alarm so that it can be cancelled before it is replaced.
	 */
	private PendingIntent wakeupPendingIntent;
	private PendingIntent guidePendingIntent;
	private PowerManager.WakeLock wl;
	/**
	 * Shared by resetWakeupAlarm and the login wake lock methods, so a lock held for login makes
	 * resetWakeupAlarm skip its own acquire and release.
	 */
	private PowerManager.WakeLock wlTemp;
	private PowerManager.WakeLock jniWl;

	private AlarmGuideReceiver alarmGuideReceiver = new AlarmGuideReceiver();
	private AlarmWakeupReceiver alarmWakeupReceiver = new AlarmWakeupReceiver();

	/**
	 * The single instance; it is created only by getInstance and cleared by recycle.
	 */
	private static WakeupAlarmManager instance;

	private final static String ALIBABA_PUSH_WAKEUP_GUIDE_ACTION = "alibaba_push_wakeup_guide_action";
	private final static String ALIBABA_PUSH_WAKEUP_ALARM_ACTION = "alibaba_push_wakeup_alarm_action";
 
	private final static long ACQUIRE_WAKELOCK_TIMEOUT = 1 * 60 * 1000L;
	private final static long ACQUIRE_JNI_WAKELOCK_TIMEOUT = 6 * 1000L;
	/**
	 * In milliseconds, giving the 3-second hold taken in AlarmWakeupReceiver.
	 */
	private final static int TEMP_ACQUIRE_WAKELOCK_TIMEOUT = 3000;
	public final static long ALARM_PERIOD_SHORT = 8 * 60 * 1000L;
	private final static long ALARM_PERIOD_LONG = 60 * 60 * 1000L;
	/**
	 * The repeat interval of the guide alarm: 60 000 ms, one minute.
	 */
	private final static int ALARM_CHECK_PERIOD = 60 * 1000;

	private final static String TAG = WakeupAlarmManager.class.getSimpleName();

	/**
	 * Synchronized so that only one caller creates and initialises the instance; init runs only on
	 * first creation.
	 */
	public static synchronized WakeupAlarmManager getInstance(Context context) {
		if (instance == null) {
			instance = new WakeupAlarmManager();
			instance.init(context);
		}
		return instance;
	}

	/**
	 * Writes through the static instance, so it relies on getInstance having assigned instance
	 * first. The three wake locks are not reference counted, so a single release frees each one
	 * however many times it was acquired.
	 */
	public void init(Context ctx) {
		this.context = ctx;
		this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		instance.wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WXWakeLock");
		instance.wl.setReferenceCounted(false);

		instance.wlTemp = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WXWakeLock");
		instance.wlTemp.setReferenceCounted(false);

		instance.jniWl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "JNIWakelock");
		instance.jniWl.setReferenceCounted(false);

		IntentFilter filterGuide = new IntentFilter();
		filterGuide.addAction(ALIBABA_PUSH_WAKEUP_GUIDE_ACTION);
		ctx.registerReceiver(instance.alarmGuideReceiver, filterGuide);
		IntentFilter filterWake = new IntentFilter();
		filterWake.addAction(ALIBABA_PUSH_WAKEUP_ALARM_ACTION);
		ctx.registerReceiver(instance.alarmWakeupReceiver, filterWake);

		
	}

	public WakeupAlarmManager() {

	}

	/**
	 * Runs on each waking alarm and always schedules the next one, so the chain of wake-ups
	 * continues with or without a network.
	 */
	class AlarmWakeupReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent arg1) {

			// 检查是否有网络先
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			// Any active network, connected or not, counts as available here.
			boolean isNetAvailable = (cm.getActiveNetworkInfo() != null) ? true : false;

			if (isNetAvailable) {
				try {
					// The timed acquire lets the lock lapse after 3 seconds without an explicit
					// release.
					WakeupAlarmManager.this.wl.acquire(TEMP_ACQUIRE_WAKELOCK_TIMEOUT);
				} catch (Throwable e) {
					PushLog.w(TAG, e);
				}
				PushLog.d(TAG, "acquire temp WakeLock for " + TEMP_ACQUIRE_WAKELOCK_TIMEOUT / 1000
						+ "seconds.");
			} else {
				// With no network, the current alarm is cancelled, but resetWakeupAlarm below
				// creates a new one anyway.
				if ((arg1 != null) && (WakeupAlarmManager.this.wakeupPendingIntent != null)) {
					PushLog.d(TAG, "cancel wakelock ");
					WakeupAlarmManager.this.alarmManager.cancel(WakeupAlarmManager.this.wakeupPendingIntent);
					WakeupAlarmManager.this.wakeupPendingIntent.cancel();
				}
			}

			PushLog.d(TAG, "set next wakeup!");

			// Builds today's 00:00 and 06:00 in local time. For example, at 03:15 the time lies
			// between them and the next wake is in 60 minutes, while at 07:00 it is in 8 minutes.
			// Both ends of the window are included.
			long now = System.currentTimeMillis();
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(now);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			long tween0 = cal.getTimeInMillis();
			cal.set(Calendar.HOUR_OF_DAY, 6);
			long tweens6 = cal.getTimeInMillis();
			PushLog.i(TAG, "currentTime:" + now + "---tween:" + tween0 + "---six:" + tweens6);
			if (now >= tween0 && now <= tweens6) {
				PushLog.d(TAG, "long period set");
				resetWakeupAlarm(ALARM_PERIOD_LONG);
			} else {
				PushLog.d(TAG, "short period set");
				resetWakeupAlarm(ALARM_PERIOD_SHORT);
			}
		}
	}

	/**
	 * Fired every minute by the guide alarm, so a waking alarm is re-armed at least that often.
	 */
	class AlarmGuideReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent arg1) {
			PushLog.i(TAG, "begin alarm guide receiver");
			/* 确认有alarm alive */
			WakeupAlarmManager.this.resetWakeupAlarm(ALARM_PERIOD_SHORT);
		}
	}

	/**
	 * Replaces the waking alarm with one due after period milliseconds, possibly adjusted from the
	 * heartbeat state. The temporary wake lock covers the work only if this call took it.
	 */
	public void resetWakeupAlarm(long period) {

		PushLog.i(TAG, "resetWakeupAlarm");

		// 获取一个锁,防止出现错误
		boolean acquiredHere = !wlTemp.isHeld();
		if (acquiredHere) {
			wlTemp.acquire();
		}

		// Cancels the old alarm first, so at most one waking alarm is pending.
		if (WakeupAlarmManager.this.wakeupPendingIntent != null) {
			this.alarmManager.cancel(WakeupAlarmManager.this.wakeupPendingIntent);
			WakeupAlarmManager.this.wakeupPendingIntent.cancel();
		}
		// 未设置心跳间隔时,按心跳剩余时间设置唤醒时间
		int remainTime = TCMPush.getInstance().getHeartRemainTime();
		int heartbeatInterval = TCMPush.getInstance().getHeartbeatInterval();
		// With no heartbeat interval, the wake-up is set 2 seconds before the heartbeat is due.
		// For example, remainTime 30 gives period 28 000 ms. If 2 seconds or less remain, the
		// passed period is kept.
		if (heartbeatInterval<=0) {
			if ((remainTime - 2) * 1000 > 0) {
				period = (remainTime - 2) * 1000;
			} else {
				if (acquiredHere && wlTemp.isHeld()) {
					wlTemp.release();
				}
			}
		} else {
			// 剩余时间比例过低时立即发送心跳
			float div = (float) remainTime / (float) heartbeatInterval;
			
			// Sends the heartbeat at once when under 20% of the interval is left, unless the phone
			// state is inactive. For example, remainTime 10 and interval 60 give 0.167.
			if(div < 0.2 && div > -1000 && PhoneState.getInstance().getInactive() != 1){
				TCMPush.getInstance().sendHeartbeat();
				PushLog.i(TAG, "立即心跳, rate=" + div);
			}
		}
		PushLog.i(TAG, "remainTime=" + remainTime + " interval:" + heartbeatInterval
				+ " wakeTime:" + period);
		// Request code 0 and flags 0 on the same action, so the system may hand back a matching
		// existing PendingIntent.
		WakeupAlarmManager.this.wakeupPendingIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(
				ALIBABA_PUSH_WAKEUP_ALARM_ACTION), 0);
		// RTC_WAKEUP wakes the device from sleep when the alarm is due.
		this.alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + period,
				WakeupAlarmManager.this.wakeupPendingIntent);

		if (acquiredHere && wlTemp.isHeld()) {
			wlTemp.release();
		}
	}

	/***
	 * 触发心跳检查流程
	 */
	public void startAwake() {
		// The guide alarm uses plain RTC, so it does not wake the device. It first fires
		// immediately and then every minute, and the first wake-up comes 8 minutes later. Any
		// exception is logged, not thrown.
		try {

			WakeupAlarmManager.this.guidePendingIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(
					ALIBABA_PUSH_WAKEUP_GUIDE_ACTION), 0);
			alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), ALARM_CHECK_PERIOD,
					guidePendingIntent);

			WakeupAlarmManager.this.wakeupPendingIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(
					ALIBABA_PUSH_WAKEUP_ALARM_ACTION), 0);
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ ALARM_PERIOD_SHORT, wakeupPendingIntent);
		} catch (Exception e) {
			PushLog.w(TAG, e);
		}
	}

	/***
	 * 关闭alarm相关设备调用
	 */
	public void stopAwake() {
		PushLog.i(TAG, "stopAwake");
		// Cancels both alarms and their PendingIntents. Wake locks and receivers are left as they
		// are.
		if (WakeupAlarmManager.this.wakeupPendingIntent != null) {
			this.alarmManager.cancel(WakeupAlarmManager.this.wakeupPendingIntent);
			WakeupAlarmManager.this.wakeupPendingIntent.cancel();
		}
		if (WakeupAlarmManager.this.guidePendingIntent != null) {
			this.alarmManager.cancel(WakeupAlarmManager.this.guidePendingIntent);
			WakeupAlarmManager.this.guidePendingIntent.cancel();
		}
		PushLog.i(TAG, "stopAwake done");
	}

	/***
	 * 发起登录唤醒锁
	 */
	public void acquireLoginWakeLock() {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Acquires only when the lock is free and a network is active. The one-minute timeout
		// frees the lock even if releaseLoginWakeLock is never called.
		if (instance.wlTemp != null) {
			if (!instance.wlTemp.isHeld()) {
				if (info != null) {
					try {
						instance.wlTemp.acquire(ACQUIRE_WAKELOCK_TIMEOUT);
						PushLog.i(TAG, "acquire login wakelock");
					} catch (Throwable e) {
						PushLog.w(TAG, e);
					}
				}
			}
		}
	}

	/***
	 * 释放登录唤醒锁
	 */
	public void releaseLoginWakeLock() {
		// Releases the lock, including one that resetWakeupAlarm took.
		if (instance.wlTemp != null) {
			if (instance.wlTemp.isHeld()) {
				try {
					instance.wlTemp.release();
					PushLog.i(TAG, "release login wakelock");
				} catch (Throwable e) {
					PushLog.w(TAG, e);
				}
			}
		}
	}

	/**
	 * Same checks as the login lock, but on its own lock with a 6-second timeout.
	 */
	public void acquireJNIWakeLock() {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (instance.jniWl != null) {
			if (!instance.jniWl.isHeld()) {
				if (info != null) {
					try {
						instance.jniWl.acquire(ACQUIRE_JNI_WAKELOCK_TIMEOUT);
						PushLog.i(TAG, "acquire jni wakelock");
					} catch (Throwable e) {
						PushLog.w(TAG, e);
					}
				}
			}
		}
	}

	/***
	 * 释放JNI唤醒锁
	 */
	public void releaseJNIWakeLock() {
		if (instance.jniWl != null) {
			if (instance.jniWl.isHeld()) {
				try {
					instance.jniWl.release();
					PushLog.i(TAG, "release jni wakelock");
				} catch (Throwable e) {
					PushLog.w(TAG, e);
				}
			}
		}
	}

	/**
	 * Unregisters both receivers and clears the instance, so the next getInstance builds and
	 * registers a fresh one. Alarms are not cancelled here.
	 */
	public static synchronized void recycle() {
		if (null != instance) {
			instance.context.getApplicationContext().unregisterReceiver(instance.alarmGuideReceiver);
			instance.context.getApplicationContext().unregisterReceiver(instance.alarmWakeupReceiver);
			instance.alarmGuideReceiver = null;
			instance.alarmWakeupReceiver = null;
			instance.alarmManager = null;
			instance.wl = null;
			instance.wlTemp = null;
			instance.jniWl = null;
			instance = null;
		}
	}
}
