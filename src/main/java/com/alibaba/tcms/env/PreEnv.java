/*
 * Supplies the pre-release environment's fixed allot, default-login and log-upload addresses. It
 * keeps this environment's push IP list as a JSON string in the default shared preferences under
 * its own key, so it does not overwrite the list TestEnv keeps under a different key.
 */
package com.alibaba.tcms.env;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreEnv implements TCMEnv {
	public static final String ALLOT_URL_KEY = "203.0.113.1";
	public static final String DEFAULT_LOGIN_IP = "";
	public static final String PUSH_IP_LIST_PRE_KEY = "push_ip_list_pre_key";
	
	@Override
	public String getAllotUrl() {
		return ALLOT_URL_KEY;
	}

	@Override
	public String getIpList(Context context) {
		// read ip list from perference
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns an empty string rather than null when no list has been saved yet.
		String string = prefs.getString(PUSH_IP_LIST_PRE_KEY, "");
		return string;
	}
	
	@Override
	public void saveIpList(Context context, String json) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(PUSH_IP_LIST_PRE_KEY, json);
		edit.commit();
	}

	@Override
	public String getDefaultIp() {
		return DEFAULT_LOGIN_IP;
	}

	@Override
	public String getLogUploadUrl() {
		return "http://10.232.136.87:8080/pushlogsrv";
	}

}
