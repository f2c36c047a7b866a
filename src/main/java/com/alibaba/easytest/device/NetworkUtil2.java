package com.alibaba.easytest.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.alibaba.easytest.Util.AppLogger;
import com.alibaba.easytest.http.RootCommands;

import java.lang.reflect.Method;

/**
 * Network state, and the switches of the network panel: mobile data and Wi-Fi on or off.
 */
public class NetworkUtil2 {

	private Context context;

	public NetworkUtil2(Context context) {
		this.context = context;
	}

	/** True when the Wi-Fi network is connected. */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi != null && wifi.isConnected();
	}

	/** True when any network (Wi-Fi or mobile) is connected. */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo active = cm.getActiveNetworkInfo();
		return active != null && active.isConnected();
	}

	/**
	 * Turns mobile data on or off: through ConnectivityManager where the system still offers it
	 * to apps, else as root with "svc data". True when the switch was made.
	 */
	public boolean setMobileDataStatus(Context context, boolean enabled) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			Method setter = ConnectivityManager.class.getMethod("setMobileDataEnabled", boolean.class);
			setter.invoke(cm, enabled);
			return true;
		} catch (Exception e) {
			AppLogger.getLogger().i("setMobileDataEnabled not offered: " + e);
		}
		return RootCommands.runRootCommand("svc data " + (enabled ? "enable" : "disable"));
	}

	/** Turns Wi-Fi on or off; true when the system took the request. */
	public boolean setwifeNetwork(boolean enabled) {
		WifiManager wifi = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		return wifi != null && wifi.setWifiEnabled(enabled);
	}
}
