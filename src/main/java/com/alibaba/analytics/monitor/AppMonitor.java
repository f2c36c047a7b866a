package com.alibaba.analytics.monitor;

import android.os.Handler;
import android.os.HandlerThread;

import com.alibaba.timeout.TransactionCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Success and failure counts of monitored points (a page and a point on it). Alarm commits are
 * added up per point and handed to EventUploader every five minutes by StatisticsAlarmEvent.
 */
public class AppMonitor {
	/** Event id of alarm counts (one of StatisticsAlarmEvent's default ids). */
	static final int ALARM_EVENT_ID = 65501;
	private static final int ALARM_UPLOAD_SECONDS = 300;
	private static final EventStore store = new EventStore();

	public static class Alarm {
		public static void commitSuccess(String page, String monitorPoint) {
			commit(page, monitorPoint, true, null, null);
		}

		public static void commitFail(String page, String monitorPoint, String errorCode, String errorMsg) {
			commit(page, monitorPoint, false, errorCode, errorMsg);
		}
	}

	private static synchronized void commit(String page, String point, boolean success, String errorCode,
			String errorMsg) {
		if (!StatisticsAlarmEvent.init) {
			HandlerThread thread = new HandlerThread("AppMonitor");
			thread.start();
			Map<Integer, Integer> intervals = new HashMap<Integer, Integer>();
			intervals.put(ALARM_EVENT_ID, ALARM_UPLOAD_SECONDS);
			StatisticsAlarmEvent.initialize(store, new Handler(thread.getLooper()), intervals);
		}
		store.add(ALARM_EVENT_ID, page, point, success, errorCode, errorMsg);
	}

	/** Counts per event id and point until an upload takes them. */
	static class EventStore implements TransactionCallback {
		private final Map<Integer, Map<String, Properties>> events = new HashMap<Integer, Map<String, Properties>>();

		synchronized void add(int eventId, String page, String point, boolean success, String errorCode,
				String errorMsg) {
			Map<String, Properties> points = events.get(eventId);
			if (points == null) {
				points = new HashMap<String, Properties>();
				events.put(eventId, points);
			}
			String key = page + "/" + point;
			Properties counts = points.get(key);
			if (counts == null) {
				counts = new Properties();
				counts.setProperty("page", String.valueOf(page));
				counts.setProperty("monitorPoint", String.valueOf(point));
				counts.setProperty("successCount", "0");
				counts.setProperty("failCount", "0");
				points.put(key, counts);
			}
			String field = success ? "successCount" : "failCount";
			counts.setProperty(field, String.valueOf(Integer.parseInt(counts.getProperty(field)) + 1));
			if (!success) {
				counts.setProperty("errorCode", String.valueOf(errorCode));
				counts.setProperty("errorMsg", String.valueOf(errorMsg));
			}
		}

		@Override
		public synchronized Map getUploadEvent(int eventId) {
			return events.remove(eventId);
		}

		@Override
		public void onTimeout(String transactionId) {
			// alarm counts are not timed transactions
		}
	}
}
