package com.alibaba.tcms.parser;

import com.alibaba.tcms.TCMResult;
import com.alibaba.tcms.utils.PushLog;

import org.json.JSONObject;

/**
 * Reads a TCMResult back from its JSON (TCMResult.toString()); convertData turns the "data" value
 * into T. Returns null for text that is not such JSON.
 */
public abstract class TCMResultParser<T> {
	private static final String TAG = TCMResultParser.class.getSimpleName();

	protected abstract T convertData(Object obj);

	public TCMResult<T> unPackData(String json) {
		try {
			JSONObject object = new JSONObject(json);
			TCMResult<T> result = new TCMResult<T>(object.optInt("code", -1), object.optString("msg", null));
			if (object.has("data")) {
				result.setData(convertData(object.get("data")));
			}
			return result;
		} catch (Exception e) {
			PushLog.e(TAG, e);
			return null;
		}
	}
}
