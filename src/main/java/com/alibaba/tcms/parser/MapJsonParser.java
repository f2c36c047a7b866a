/*
 * Stores int-to-int maps as JSON text. Keys are written as decimal strings because JSON keys are
 * text, so {1=300} becomes {"1":300} and reads back as {1=300}.
 */
package com.alibaba.tcms.parser;

import com.alibaba.tcms.utils.PushLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An int-to-int map as a JSON object ({"1":300,...}). Text that does not parse gives an empty map.
 */
public class MapJsonParser {
	private static final String TAG = MapJsonParser.class.getSimpleName();
	private static final MapJsonParser instance = new MapJsonParser();

	private MapJsonParser() {
	}

	public static MapJsonParser getInstance() {
		return instance;
	}

	public String packData(Map<Integer, Integer> map) {
		JSONObject object = new JSONObject();
		try {
			for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
				object.put(String.valueOf(entry.getKey()), entry.getValue());
			}
		} catch (JSONException e) {
			PushLog.e(TAG, e);
		}
		return object.toString();
	}

	public Map<Integer, Integer> unPackData(String json) {
		Map<Integer, Integer> map = new HashMap<Integer, Integer>();
		try {
			JSONObject object = new JSONObject(json);
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// A key that is not an integer, or a value that getInt rejects, throws here.
				map.put(Integer.valueOf(key), object.getInt(key));
			}
		} catch (Exception e) {
			PushLog.e(TAG, e);
			// Cleared so that failed text gives an empty map, never the entries read before the
			// fault.
			map.clear();
		}
		return map;
	}
}
