package com.alibaba.analytics.monitor.upload;

import com.taobao.statistic.TBS;

import java.util.List;
import java.util.Properties;

/**
 * Sends monitor events (one Properties each) on through the statistics SDK.
 */
public class EventUploader {
	private static final String EVENT_NAME = "AppMonitor";

	public static void uploadEvents(List events) {
		for (Object event : events) {
			if (event instanceof Properties) {
				TBS.Ext.commitEvent(EVENT_NAME, (Properties) event);
			}
		}
	}
}
