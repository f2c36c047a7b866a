/*
 * Gives the daily environment fixed values: an allot address, a default login address and a log
 * upload URL. Its server list is kept as one string in the default shared preferences, under a key
 * that differs from the production and sandbox keys, so the lists do not overwrite each other.
 */
package com.alibaba.tcms.env;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Daily (development) environment. Its address list lives in the default shared preferences
 * under its own key.
 */
public class DevEnv implements TCMEnv {
	/**
	 * Despite its name, this is the host:port address that getAllotUrl returns, not a preferences
	 * key.
	 */
	public static final String ALLOT_URL_KEY = "push-daily.example:8083";
	public static final String DEFAULT_LOGIN_IP = "push-daily.example:13000";
	public static final String PUSH_IP_LIST_KEY = "push_ip_list_daily_key";

	@Override
	public String getAllotUrl() {
		return ALLOT_URL_KEY;
	}

	@Override
	public String getIpList(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns an empty string until saveIpList has stored a list for this environment.
		return prefs.getString(PUSH_IP_LIST_KEY, "");
	}

	@Override
	public void saveIpList(Context context, String json) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putString(PUSH_IP_LIST_KEY, json);
		// commit writes synchronously, so getIpList sees the new list right after this call.
		edit.commit();
	}

	@Override
	public String getDefaultIp() {
		return DEFAULT_LOGIN_IP;
	}

	@Override
	public String getLogUploadUrl() {
		return "http://push-daily.example:8080/pushlogsrv";
	}
}
