/*
 * Keeps a heartbeat interval for each network type, keyed by CommuType code, in a lazily created
 * singleton. The first getInstance call seeds default values. If nothing is stored under
 * "push_heart_freq_key", it persists those defaults as JSON; otherwise it replaces them with the
 * stored map. getHeartbeat reads from this map, and saveHeartbeatConfig updates it and rewrites
 * the stored JSON, so changes carry over to later starts.
 */
package com.alibaba.tcms.heart;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.wxlib.store.PersistManager;
import com.alibaba.tcms.network.CommuType;
import com.alibaba.tcms.parser.MapJsonParser;
import com.alibaba.tcms.utils.PushLog;

import java.util.HashMap;
import java.util.Map;

/**
 * 管理心跳频率
 */
public class HeartbeatManager {
	private static final String TAG = HeartbeatManager.class.getSimpleName();
	public static HeartbeatManager instance = null;
	/**
	 * Maps a CommuType type code to an interval. The defaults are 120 for every listed type except
	 * Wi-Fi, which gets 300, unless a stored map replaces them.
	 */
	private Map<Integer, Integer> heartMap = null;
	private Context context;

	private HeartbeatManager() {
	}

	/**
	 * 获得单例
	 * 
	 * @return 单例
	 */
	public synchronized static HeartbeatManager getInstance(Context context) {
		// Creation is synchronized and lazy, so only the first caller's context is kept and later
		// contexts are ignored. initHeartMap must run after the context is set, because it reads
		// storage through instance.context.
		if (HeartbeatManager.instance == null) {
			instance = new HeartbeatManager();
			instance.context = context;
			initHeartMap();
		}
		return HeartbeatManager.instance;
	}

	/**
	 * 初始化默认心跳频率
	 */
	private static void initHeartMap() {
		PushLog.i(TAG, "beagin init heartMap------");
		instance.heartMap = new HashMap<Integer, Integer>();
		instance.heartMap.put(CommuType.COMMU_3GWAP.getTypeCode(), 120);
		instance.heartMap.put(CommuType.COMMU_CMWAP.getTypeCode(), 120);
		instance.heartMap.put(CommuType.COMMU_CTWAP.getTypeCode(), 120);
		instance.heartMap.put(CommuType.COMMU_NET.getTypeCode(), 120);
		instance.heartMap.put(CommuType.COMMU_UNIWAP.getTypeCode(), 120);
		instance.heartMap.put(CommuType.COMMU_WIFI.getTypeCode(), 300);
		instance.heartMap.put(CommuType.COMMU_3GNET.getTypeCode(), 120);
		instance.heartMap.put(CommuType.COMMU_CMNET.getTypeCode(), 120);
		instance.heartMap.put(CommuType.COMMU_UNINET.getTypeCode(), 120);

		String heartJson = PersistManager.getInstance().getString(instance.context, "push_heart_freq_key", "");
		PushLog.i(TAG, "heatJson is:" + heartJson);
		
		// When nothing is stored, or only an empty JSON object, the defaults are written so later
		// starts load them.
		if (TextUtils.isEmpty(heartJson) || heartJson.equals("{}")) {
			String data = MapJsonParser.getInstance().packData(instance.heartMap);
			PersistManager.getInstance().putString(instance.context, "push_heart_freq_key", data);
		} else {
			// The stored map replaces the defaults entirely, so a type missing from it has no
			// entry. If it decodes to empty, the stored value is cleared so the next start reseeds
			// the defaults, but this run keeps the empty map.
			instance.heartMap = MapJsonParser.getInstance().unPackData(heartJson);
			if (instance.heartMap.isEmpty()) {
				PersistManager.getInstance().putString(instance.context, "push_heart_freq_key", "");
			}
		}
	}

	/**
	 * 获得心跳频率
	 * 
	 * @param commuType
	 *            网络类型
	 * @return 心跳频率
	 */
	public Integer getHeartbeat(CommuType commuType) {
		// Returns null when the map has no entry for the type, for example a type absent from a
		// stored map.
		int typeCode = commuType.getTypeCode();
		return heartMap.get(typeCode);
	}

	/**
	 * 保存心跳配置
	 * 
	 * @param type
	 *            网络类型
	 * @param freq
	 *            心跳频率
	 */
	public void saveHeartbeatConfig(CommuType type, int freq) {
		// Updates memory first, then reserializes the whole map and stores it, overwriting the
		// previous JSON.
		heartMap.put(type.getTypeCode(), freq);
		// 同步配置到存储
		String packData = MapJsonParser.getInstance().packData(instance.heartMap);
		PersistManager.getInstance().putString(context, "push_heart_freq_key", packData);
	}
}
