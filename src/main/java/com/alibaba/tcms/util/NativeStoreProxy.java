/*
 * Static wrappers that store and read long and string values through PersistManager with the
 * TCMSService application context, logging each key and value at debug level.
 */
package com.alibaba.tcms.util;

import android.text.TextUtils;

import com.alibaba.tcms.env.EnvManager;
import com.alibaba.tcms.service.TCMSService;
import com.alibaba.tcms.utils.PushLog;
import com.alibaba.wxlib.store.PersistManager;

public class NativeStoreProxy {

	public static final String TAG = "NativeStoreProxy";
	
	/**
	 * 存储long到persist中
	 * @param key
	 * @param value
	 */
	public static void putInt64(String key, Long value) {
		PushLog.d(TAG, "putInt64, key:" + key + " value:" + value);
		PersistManager.getInstance().putLong(TCMSService.getAppContext(), key, value);
	}
	
	/**
	 * 从persist中获取存储的long
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static long getInt64(String key, Long defaultValue) {
		long v = PersistManager.getInstance().getLong(TCMSService.getAppContext(), key, defaultValue);
		PushLog.d(TAG, "getInt64, key:" + key + " value:" + v);
		return v;
	}
	
	/**
	 * 存储string到persist中
	 * @param key
	 * @param value
	 */
	public static void putString(String key, String value) {
		PushLog.d(TAG, "putString, key:" + key + " value:" + value);
		// The last-IP list is not kept in PersistManager: it goes to the current environment's
		// saveIpList, and an empty or null value is dropped, so the previously saved list stays.
		if ("key_lastips".equals(key)) {
			if (!TextUtils.isEmpty(value)) {
				EnvManager.getInstance().getEnv().saveIpList(TCMSService.getAppContext(), value);
			}
		} else {
			PersistManager.getInstance().putString(TCMSService.getAppContext(), key, value);
		}
	}
}
