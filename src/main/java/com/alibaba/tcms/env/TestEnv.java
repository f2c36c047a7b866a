/*
 * Supplies the test environment's fixed allot, default-login and log-upload addresses. It persists
 * this environment's push IP list, a JSON string, under a test-specific key in the default shared
 * preferences.
 */
package com.alibaba.tcms.env;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class TestEnv implements TCMEnv {
	public static final String ALLOT_URL_KEY = "10.232.136.87:8083";
	public static final String DEFAULT_LOGIN_IP = "10.232.136.87:13000";
	public static final String PUSH_IP_LIST_TEST_KEY = "push_ip_list_test_key";
	
	@Override
	public String getAllotUrl() {
		return ALLOT_URL_KEY;
	}
	
	@Override
	public String getIpList(Context context) {
		// read ip list from perference
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns an empty string when nothing has been saved yet.
		String string = prefs.getString(PUSH_IP_LIST_TEST_KEY, "");
	
		return string;
	}
	
	@Override
	public void saveIpList(Context context, String json) {
		// commit writes to disk before returning, unlike apply.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(PUSH_IP_LIST_TEST_KEY, json);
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
