/*
 * Turns the map of registered clients to and from one JSON object keyed by package name. When
 * packing, each ClientRegInfo's toString() text is parsed back into a JSON object and nested under
 * its key. A JSONException ends the packing loop, and the entries put before it are still
 * returned. When unpacking, a JSONException, for example from a value that is not an object, goes
 * to the caller.
 */
package com.alibaba.tcms.parser;

import com.alibaba.tcms.client.ClientRegInfo;
import com.alibaba.tcms.utils.PushLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The registered push clients, package name to ClientRegInfo, as one JSON object whose values are
 * ClientRegInfo.toString().
 */
public class ClientRegInfoParser {
	private static final String TAG = ClientRegInfoParser.class.getSimpleName();
	private static final ClientRegInfoParser instance = new ClientRegInfoParser();

	private ClientRegInfoParser() {
	}

	public static ClientRegInfoParser getInstance() {
		return instance;
	}

	public String packData(Map<String, ClientRegInfo> infos) {
		JSONObject object = new JSONObject();
		try {
			for (Map.Entry<String, ClientRegInfo> entry : infos.entrySet()) {
				object.put(entry.getKey(), new JSONObject(entry.getValue().toString()));
			}
		} catch (JSONException e) {
			PushLog.e(TAG, e);
		}
		return object.toString();
	}

	public Map<String, ClientRegInfo> unPackData(String json) throws JSONException {
		Map<String, ClientRegInfo> infos = new HashMap<String, ClientRegInfo>();
		JSONObject object = new JSONObject(json);
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String packageName = keys.next();
			JSONObject item = object.getJSONObject(packageName);
			ClientRegInfo info = new ClientRegInfo();
			// Missing fields read as false and 0 here.
			info.disable = item.optBoolean(ClientRegInfo.DISABLE_FIELD);
			info.clientPriority = item.optInt(ClientRegInfo.CLIENT_PRIORITY_FIELD);
			// servicePriority and appKey are only assigned when present, so a missing one keeps
			// what a new ClientRegInfo starts with.
			if (item.has(ClientRegInfo.SERVICE_PRIORITY_FIELD)) {
				info.servicePriority = item.getInt(ClientRegInfo.SERVICE_PRIORITY_FIELD);
			}
			if (item.has(ClientRegInfo.APP_KEY)) {
				info.appKey = item.getString(ClientRegInfo.APP_KEY);
			}
			// The fallback is the fresh instance's own regTime, so a missing field leaves it
			// unchanged.
			info.regTime = item.optLong(ClientRegInfo.REG_TIME_FIELD, info.regTime);
			infos.put(packageName, info);
		}
		return infos;
	}
}
