/*
 * Carries two strings, a flag and an app key/secret pair as a JSON object; toString writes all
 * five keys and parse reads back whichever are present, so a round trip restores the values.
 */
package com.alibaba.tcms.action.param;

import com.alibaba.tcms.utils.PushLog;

import org.json.JSONObject;

public class CallTcmsParam {

	private static final String KEY_STR1 = "str1";
	private static final String KEY_STR2 = "str2";
	/**appKey*/
	private static final String APPKEY = "appKey";
	/**appSecret*/
	private static final String APPSECRET = "appSecret";

	private static final String KEY_BOOL1 = "bool1";

	public String str1 = "";
	
	public String str2 = "";
	
	public String appKey;
	
	public String appSecret;
	
	public Boolean bool1 = false;
	
	public CallTcmsParam() {
		
	}
	
	public CallTcmsParam(String appKey, String appSecret) {
		this.appKey = appKey;
		this.appSecret = appSecret;
	}
	
	/**
	 * A failure while filling the object is logged, and whatever was filled so far is still
	 * returned as text.
	 */
	public String toString(){
		JSONObject object = new JSONObject();
		try {
			object.put(KEY_STR1, str1);
			object.put(KEY_STR2, str2);
			object.put(APPKEY, appKey);
			object.put(APPSECRET, appSecret);
			object.put(KEY_BOOL1, bool1);
		} catch (Exception e) {
			PushLog.e("TagParam", e);
		}
		return object.toString();
	}
	
	/**
	 * Returns null when str is not valid JSON, since op is created only after the JSONObject
	 * parses; absent keys keep the field defaults, e.g. "{}" gives empty str1 and str2, false
	 * bool1, and null appKey and appSecret.
	 */
	public static CallTcmsParam parse(String str) {
		CallTcmsParam op = null;
		
		try {
			JSONObject object = new JSONObject(str);
			
			op = new CallTcmsParam();
			if (object.has(APPKEY)) {
				op.appKey = object.getString(APPKEY);
			}
			
			if (object.has(APPSECRET)) {
				op.appSecret = object.getString(APPSECRET);
			}
			
			if (object.has(KEY_STR1)) {
				op.str1 = object.getString(KEY_STR1);
			}
			
			if (object.has(KEY_STR2)) {
				op.str2 = object.getString(KEY_STR2);
			}
			
			if (object.has(KEY_BOOL1)) {
				op.bool1 = object.getBoolean(KEY_BOOL1);
			}
			
		} catch (Exception e) {
			PushLog.e("TagParam", e);
		}
		
		return op;
	}
}
