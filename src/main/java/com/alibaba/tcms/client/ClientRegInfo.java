/*
 * Holds one client's registration (priorities, disable flag, app key and registration time) and
 * renders it as JSON for storage.
 */
package com.alibaba.tcms.client;

import com.alibaba.tcms.utils.PushLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientRegInfo {
	private static final String TAG = ClientRegInfo.class.getSimpleName();
	public static final String APP_KEY = "appKey";
	public static final String REG_TIME_FIELD = "regTime";
	public static final String CLIENT_PRIORITY_FIELD = "clientPriority";
	public static final String SERVICE_PRIORITY_FIELD = "servicePriority";
	public static final String DISABLE_FIELD = "disable";
	public int clientPriority;
	public Integer servicePriority;
	public boolean disable;
	/**
	 * Defaults to the creation time, so a freshly built instance counts as the newest
	 * registration.
	 */
	public Long regTime = System.currentTimeMillis();
	public String appKey;
	public String appname;
	
	/**
	 * A set servicePriority overrides clientPriority, e.g. clientPriority 3 with servicePriority 9
	 * gives 9.
	 */
	public int getPriority() {
		return servicePriority != null?servicePriority: clientPriority;
	}
	
	public boolean isDisable() {
		return disable;
	}
	
	@Override
	public String toString() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(DISABLE_FIELD, disable);
			jsonObject.put(CLIENT_PRIORITY_FIELD, clientPriority);
			
			if(servicePriority != null) {
				jsonObject.put(SERVICE_PRIORITY_FIELD, servicePriority);
			}
			if(appKey != null) {
				jsonObject.put(APP_KEY, appKey);
			}
			jsonObject.put(REG_TIME_FIELD, regTime);
		} catch (JSONException e) {
			PushLog.e(TAG, e);
		}
		return jsonObject.toString();
	}
	
	
}
