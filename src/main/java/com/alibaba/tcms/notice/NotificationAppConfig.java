package com.alibaba.tcms.notice;

/**
 * Icon and sound resource ids for push notifications (0 = none set).
 */
public class NotificationAppConfig {
	public static int appIcon;
	public static int appNoticeSound;
}
