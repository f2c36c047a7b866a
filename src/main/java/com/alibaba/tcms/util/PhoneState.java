package com.alibaba.tcms.util;

import android.app.Application;
import android.content.Context;
import android.os.PowerManager;

/**
 * Whether the phone is idle: getInactive is 1 while the screen is off, 0 while it is on (or
 * before the application is known).
 */
public class PhoneState {
	private static final PhoneState instance = new PhoneState();

	private Application application;

	private PhoneState() {
	}

	public static PhoneState getInstance() {
		return instance;
	}

	public void setApplication(Application application) {
		this.application = application;
	}

	@SuppressWarnings("deprecation")
	public int getInactive() {
		if (application == null) {
			return 0;
		}
		PowerManager pm = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn() ? 0 : 1;
	}
}
