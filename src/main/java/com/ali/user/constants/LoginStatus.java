package com.ali.user.constants;

import java.util.concurrent.atomic.AtomicBoolean;

/** The login state that the login flows share. */
public class LoginStatus {

	/** The page that asked for the login (its URL), passed on with the login broadcasts. */
	public static volatile String browserRefUrl;

	/** Whether a login is running. */
	private static final AtomicBoolean sLogining = new AtomicBoolean(false);
	/** When the session's cookies were last set (epoch ms). */
	private static volatile long sLastRefreshCookieTime;

	/** No login is running any more. */
	public static void resetLoginFlag() {
		sLogining.set(false);
	}

	public static void setLastRefreshCookieTime(long time) {
		sLastRefreshCookieTime = time;
	}
}
