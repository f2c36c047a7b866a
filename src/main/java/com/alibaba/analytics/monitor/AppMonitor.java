package com.alibaba.analytics.monitor;

import android.util.Log;

/**
 * Provisional (login branch): the push area writes the full AppMonitor; this holds only the
 * alarm points the login code commits, logged, so that the login code builds meanwhile.
 */
public class AppMonitor {

	public static class Alarm {
		public static void commitSuccess(String page, String monitorPoint) {
			Log.v("AppMonitor", "alarm success " + page + " " + monitorPoint);
		}

		public static void commitFail(String page, String monitorPoint, String errorCode, String errorMsg) {
			Log.v("AppMonitor", "alarm fail " + page + " " + monitorPoint + " " + errorCode + " " + errorMsg);
		}
	}
}
