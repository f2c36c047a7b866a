/*
 * Keeps one app key's configuration groups in memory as a process-wide singleton, fills them from
 * a per-group file cache and asks for remote syncing of groups that are missing or stale. Init
 * validates its arguments and records the context. It then loads each requested group from disk
 * once, restores the stored token, and either requests a new token or syncs the missed groups.
 * Synced results come back through setConfigs and saveConfigs2disk, which update configMap, write
 * files, dequeue requests and broadcast intents named by actionNameMap or a per-app default.
 * Readers such as getConfig first init a group that is not yet loaded, then read configMap under
 * ConfigParser.getConfigNameKey.
 */
package com.taobao.wswitch.container;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.taobao.wswitch.api.service.IConfigCenterService;
import com.taobao.wswitch.config.sync.ConfigGroupSyncer;
import com.taobao.wswitch.config.sync.ConfigTokenRequester;
import com.taobao.wswitch.model.CfgToken;
import com.taobao.wswitch.model.Config;
import com.taobao.wswitch.model.ConfigItem;
import com.taobao.wswitch.util.CacheVersionUtils;
import com.taobao.wswitch.util.ConfigFileCache;
import com.taobao.wswitch.util.ConfigLogger;
import com.taobao.wswitch.util.ConfigParser;
import com.taobao.wswitch.util.ConfigRequestQueue;
import com.taobao.wswitch.util.ConfigTokenStore;
import com.taobao.wswitch.util.ReceiptStore;
import mtopsdk.common.util.StringUtils;
import com.taobao.wswitch.xcmd.listener.WswitchXcmdListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigContainer extends Observable implements IConfigCenterService {
	/**
	 * Created eagerly when the class loads, so getInstance always returns this same object and its
	 * lock only guards a read.
	 */
	private static ConfigContainer instance = new ConfigContainer();

	// group names requested so far
	private final CopyOnWriteArrayList<String> requestedGroups = new CopyOnWriteArrayList<String>();

	// "appKey|groupName" keys whose local cache has already been loaded
	private final ConcurrentMap<String, Object> loadedKeys = new ConcurrentHashMap<String, Object>();

	// (configNameKey, config) map
	private final Map<String, ConfigItem> configMap = new ConcurrentHashMap<String, ConfigItem>();

	// (configNameKey, intentActionName) map
	private final Map<String, String> actionNameMap = new ConcurrentHashMap<String, String>();

	private String channelId = null;
	/**
	 * Never taken from an init argument: only initAppVersion fills it, from the package's
	 * versionName, and only while it is blank.
	 */
	private String appVersion = null;
	private String appKey = null;
	/**
	 * Null until restored from ConfigTokenStore or passed to setmCfgToken; isConfigTokenExpired
	 * treats null as expired.
	 */
	private CfgToken configToken = null;
	/**
	 * Assigned only after doInit's checks pass. Until then the lazy init calls in the getters pass
	 * null here and are rejected by checkInitParams.
	 */
	public Context mGlobalContext = null;
	public boolean mIsPrd = true;

	private Intent broadcastIntent = null;

	/**
	 * Cached from the first non-blank appKey seen and not recomputed afterwards.
	 */
	private String defaultActionName = null;

	public static synchronized ConfigContainer getInstance() {
		return instance;
	}

	/**
	 * Checks appKey, then context, then groupNames, and logs only the first failure. channelId and
	 * appVersion are not checked, and an empty customizedMap is only logged.
	 */
	private boolean checkInitParams(String appKey, String channelId, String appVersion, Context context, String[] groupNames,
			Map<String, String> customizedMap) {
		boolean result = false;
		if (StringUtils.isEmpty(appKey)) {
			ConfigLogger.Loge("ConfigContainer", "init param appKey is null!");
		} else if (context == null) {
			ConfigLogger.Loge("ConfigContainer", "init param context is null!");
		} else if (groupNames == null || groupNames.length < 1) {
			ConfigLogger.Loge("ConfigContainer", "init param groupNames is null!");
		} else {
			if (customizedMap == null || customizedMap.isEmpty()) {
				ConfigLogger.Logd("ConfigContainer", "init param customziedMap is null!");
			}
			result = true;
		}
		return result;
	}

	private void doInit(final String appKey, final String channelId, final String appVersion, final Context context, final boolean isPrd,
			final String[] gNames, final Map<String, String> customizedMap) {
		// Set before validation, so even the rejection messages follow the isPrd mode.
		ConfigLogger.setIsRelease(isPrd);
		ConfigLogger.Logd("ConfigContainer", "configContainer init invoke start");

		if (!checkInitParams(appKey, channelId, appVersion, context, gNames, customizedMap)) {
			ConfigLogger.Loge("ConfigContainer", "init params is illegal,pls check!");
			return;
		}

		ReceiptStore.init(context, appKey);
		this.channelId = channelId;
		this.appKey = appKey;
		this.mIsPrd = isPrd;
		this.mGlobalContext = context;

		initAppVersion(this.mGlobalContext);

		// add init group into requestQueue
		requestedGroups.addAllAbsent(Arrays.asList(gNames));

		// add WswitchXcmdExListener
		registerXcmdListener();

		// load local configContents
		loadLocalConfigs(this.mGlobalContext, appKey, this.requestedGroups);

		// init load cfgToken
		loadConfigToken();

		// sync config content
		String[] missedGroupNames = filterMissedGroups(requestedGroups.toArray(new String[requestedGroups.size()]));
		if (missedGroupNames != null && missedGroupNames.length > 0) {

			String token = null;

			if (configToken != null) {
				token = configToken.getToken();
			}

			// An expired or absent token triggers a token request carrying the missed groups.
			// Otherwise syncConfigs runs, which itself falls back to a token request when the held
			// token string is empty.
			if (isConfigTokenExpired()) {
				ConfigTokenRequester.synConfigTokenRequest(missedGroupNames, 0, this.appVersion);
			} else {
				syncConfigs(missedGroupNames, token);
			}

		} else {
			ConfigLogger.Logd("ConfigContainer", "there is no configGroup missed cache! groupName:" + JSON.toJSONString(this.requestedGroups));
		}
	}

	private boolean isConfigLoaded(String appKey, String groupName) {
		return loadedKeys.containsKey(appKey + "|" + groupName);
	}

	/**
	 * Returns true only for the first caller for a given "appKey|groupName" key, because
	 * putIfAbsent returns the earlier value for later callers.
	 */
	private boolean markConfigLoaded(String appKey, String groupName) {
		return null == loadedKeys.putIfAbsent(appKey + "|" + groupName, groupName);
	}

	/**
	 * The group is recorded even before any context exists, so the next full init also loads it.
	 * With a context, it runs init at once for this single group.
	 */
	public void addExtraGroup(String appKey, String groupName, boolean sync) {
		if (StringUtils.isEmpty(appKey)) {
			return;
		}
		if (StringUtils.isEmpty(groupName)) {
			return;
		}
		requestedGroups.addIfAbsent(groupName);
		if (mGlobalContext != null) {
			this.init(appKey, null, null, mGlobalContext, mIsPrd, new String[] { groupName });
		}
	}

	/**
	 * Every exception from doInit is logged and swallowed, so callers such as the getters never
	 * see an init failure.
	 */
	public void init(final String appKey, final String channelId, final String appVersion, final Context context, final boolean isPrd,
			final String[] gNames) {
		try {
			doInit(appKey, channelId, appVersion, context, isPrd, gNames, null);
		} catch (Exception e) {
			ConfigLogger.Loge("ConfigContainer", "init action fail!" + e);
		}
		ConfigLogger.Loge("ConfigContainer", "init appKey with:" + this.appKey);
	}

	private boolean isConfigTokenExpired() {
		// Otherwise CacheVersionUtils decides from the token's last update time, the current time
		// and its cache time.
		return configToken == null ? true : CacheVersionUtils.isCurVersionMiss(configToken.getLastUpdateTime(), System.currentTimeMillis(),
				configToken.getCacheTime());
	}

	private void loadConfigToken() {
		String json = ConfigTokenStore.getConfigToken(mGlobalContext);
		if (!StringUtils.isEmpty(json)) {
			try {
				// On a parse failure configToken keeps its previous value.
				configToken = JSON.parseObject(json, CfgToken.class);
			} catch (Exception e) {
				ConfigLogger.Loge("ConfigContainer", "configToken to object error,detail:" + e.getMessage());
			}
		}
	}

	/**
	 * The in-memory token is replaced before the disk write, so it stays current even if saving
	 * fails. A single retry happens only when serialization succeeded, since json is non-null only
	 * then.
	 */
	private synchronized void updateConfigToken(CfgToken cfgToken) {
		if (cfgToken == null) {
			return;
		}
		String json = null;

		try {
			configToken = cfgToken;
			json = JSON.toJSONString(configToken);
			ConfigTokenStore.saveConfigToken(mGlobalContext, json);
		} catch (Exception e) {
			ConfigLogger.Loge("ConfigContainer", "configToken write fail!token:" + cfgToken + ",detail:" + e.getMessage());
			if (json != null) {
				try {
					ConfigTokenStore.saveConfigToken(mGlobalContext, json);
				} catch (Exception ex) {
					ConfigLogger.Loge("ConfigContainer", "configToken write retry fail!detail:" + ex.getMessage());
				}
			}
		}
	}

	/**
	 * A null cfgToken gets past this check only when a token is already held, and
	 * updateConfigToken then ignores it, so the current token is kept.
	 */
	public void setmCfgToken(CfgToken cfgToken, String[] missedGroupNames) {
		// nothing to update when both the new and the current token are null
		if (cfgToken != null || configToken != null) {
			updateConfigToken(cfgToken);
		}
	}

	/**
	 * Each group is marked loaded whether its file is missing, invalid or stored, so a failed read
	 * is not retried on later inits. The entry goes into configMap under the parsed item's
	 * configName, not under the requested group name.
	 */
	private void loadLocalConfigs(Context context, String appKey, CopyOnWriteArrayList<String> gNames) {
		if (context == null || StringUtils.isEmpty(appKey) || gNames == null) {
			ConfigLogger.Loge("ConfigContainer", "loadLocalConfig error:context|appKey|gNames is null!");
			return;
		}

		for (String groupName : gNames) {
			// check name validate
			if (StringUtils.isEmpty(groupName)) {
				continue;
			}
			// check is loaded
			if (isConfigLoaded(appKey, groupName)) {
				continue;
			}
			// check content file exists
			String content = ConfigFileCache.read(context, appKey, groupName);
			if (StringUtils.isEmpty(content)) {
				markConfigLoaded(appKey, groupName);
				continue;
			}
			// validate check
			ConfigItem cfg = ConfigParser.string2ValidConfig(content);
			if (cfg == null) {
				markConfigLoaded(appKey, groupName);
				continue;
			}
			// key check
			String key = ConfigParser.getConfigNameKey(appKey, cfg.getConfigName());
			if (StringUtils.isEmpty(key)) {
				markConfigLoaded(appKey, groupName);
				continue;
			}

			configMap.put(key, cfg);
			markConfigLoaded(appKey, groupName);
		}
	}

	/**
	 * Each item is written under this.appKey and its own configName. The request is dequeued in
	 * finally, so it leaves ConfigRequestQueue even when the write throws.
	 */
	public synchronized void saveConfigs2disk(Map<String, ConfigItem> configs) {
		if (configs == null || configs.isEmpty()) {
			return;
		}
		for (Map.Entry<String, ConfigItem> entry : configs.entrySet()) {
			ConfigItem item = entry.getValue();

			if (item == null) {
				continue;
			}
			try {
				ConfigLogger.Logd("ConfigContainer", "save config content with appKey:" + this.appKey + ",configName:" + item.getConfigName());
				ConfigFileCache.write(mGlobalContext, this.appKey, item.getConfigName(), JSON.toJSONString(item));
			} catch (Exception e) {
				ConfigLogger.Loge("ConfigContainer", "config to disk error,groupName:" + entry.getKey());
			} finally {
				ConfigRequestQueue.dequeue(this.appKey, item.getConfigName(), String.valueOf(item.getVersion()));
			}
		}
	}

	/**
	 * 返回本地缓存不存在或版本失效的配置组
	 */
	private String[] filterMissedGroups(String[] gNames) {
		// With nothing cached, the input is returned unchanged, including blank or duplicate
		// names.
		if (configMap == null || configMap.isEmpty()) {
			return gNames;
		}

		if (gNames == null || gNames.length <= 0) {
			return gNames;
		}

		Set<String> set = new HashSet<String>();
		System.currentTimeMillis();
		// Otherwise the names go through a HashSet, which drops blanks and duplicates and loses
		// order. Example: ["a", "", "a"] with "a" cached but version-missed yields ["a"].
		for (String str : gNames) {
			if (StringUtils.isEmpty(str)) {
				continue;
			}
			String key = ConfigParser.getConfigNameKey(this.appKey, str);
			if (StringUtils.isEmpty(key)) {
				set.add(str);
				continue;
			}
			ConfigItem item = configMap.get(key);
			if (item == null) {
				set.add(str);
			} else if (CacheVersionUtils.isCurVersionMiss(item)) {
				set.add(str);
			}
		}

		return (String[]) set.toArray(new String[set.size()]);
	}

	/**
	 * Only fills gaps: a group that already has a non-blank action name keeps it, and others get
	 * ConfigParser's default derived from appKey and group name.
	 */
	public void addIntentActionNameMapping(String[] groupNames) {
		if (groupNames == null || groupNames.length <= 0) {
			return;
		}
		for (String groupName : groupNames) {
			if (StringUtils.isBlank(groupName)) {
				continue;
			}

			String key = ConfigParser.getConfigNameKey(this.appKey, groupName);
			if (StringUtils.isBlank(actionNameMap.get(key))) {
				// 没有自定义名，增加默认名
				String actionName = ConfigParser.getIActionNameByGroupName(this.appKey, groupName);
				actionNameMap.put(key, actionName);
				ConfigLogger.Logd("ConfigContainer", "add action:gName:" + key + ",iName:" + actionName);
			}
		}
	}

	/**
	 * A blank appKey gets a fresh name on every call and leaves the cache alone.
	 */
	private String getDefaultActionName(String appKey) {
		if (StringUtils.isBlank(appKey)) {
			return ConfigParser.getIActionNameByAppKey(appKey);
		}

		if (StringUtils.isBlank(this.defaultActionName)) {
			this.defaultActionName = ConfigParser.getIActionNameByAppKey(appKey);
		}
		return this.defaultActionName;
	}

	/**
	 * Synchronized, so concurrent inits start their syncs one after another.
	 */
	private synchronized void syncConfigs(String[] groupNames, String token) {

		if (groupNames == null || groupNames.length <= 0) {
			return;
		}

		// 没有令牌时先请求令牌
		if (StringUtils.isEmpty(token)) {
			ConfigLogger.Loge("ConfigContainer", "configToken is null! configSyncByInit is blocked!");
			ConfigTokenRequester.synConfigTokenRequest(groupNames, 0, appVersion);
			return;
		}

		try {
			new ConfigGroupSyncer(groupNames, token, 0, appVersion).syncByDefault();
		} catch (Exception e) {
			ConfigLogger.Loge("ConfigContainer", "init sync config content error,detail:" + e.getMessage());
		}
	}

	/**
	 * 判断配置是否被请求过
	 */
	public boolean isGroupEverRequested(String groupName) {
		// A blank name counts as already requested, so callers will not ask for it.
		if (StringUtils.isBlank(groupName)) {
			return true;
		}
		return requestedGroups.contains(groupName);
	}

	/**
	 * 配置是否缓存失效：本地不存在、id不一致或本地版本较旧
	 */
	public boolean isGroupCacheMiss(String groupName, long remoteId, long remoteVersion) {
		// Example: cached id 5, version 3. Remote (0, 3) gives false because id 0 skips the id
		// check; (6, 3) gives true; (5, 4) gives true. An empty name gives false.
		if (StringUtils.isEmpty(groupName)) {
			return false;
		}

		String keyName = ConfigParser.getConfigNameKey(appKey, groupName);

		ConfigItem cfgItem = configMap.get(keyName);

		if (cfgItem == null) {
			return true;
		}

		if (remoteId != 0 && (remoteId != cfgItem.getId())) {
			return true;
		}

		if (cfgItem.getVersion() < remoteVersion) {
			return true;
		}

		return false;
	}

	/**
	 * 获取有效的配置
	 */
	public ConfigItem getValidConfigByGroupName(String groupName) {
		// Unlike getConfigByGroupName, this does not init an unloaded group; it only reads what
		// configMap already holds.
		if (StringUtils.isEmpty(groupName)) {
			return null;
		}
		String key = ConfigParser.getConfigNameKey(appKey, groupName);
		if (StringUtils.isEmpty(key)) {
			return null;
		}
		return configMap.get(key);
	}

	/**
	 * 根据配置组名获取配置
	 */
	public Config getConfigByGroupName(String groupName) {
		return getConfigByGroupName(appKey, groupName);
	}

	public Config getConfigByGroupName(String appKey, String groupName) {
		if (StringUtils.isEmpty(groupName)) {
			return null;
		}
		// 未加载时先初始化该组
		if (!isConfigLoaded(appKey, groupName)) {
			this.init(appKey, this.channelId, this.appVersion, this.mGlobalContext, this.mIsPrd, new String[] { groupName });
		}

		String key = ConfigParser.getConfigNameKey(appKey, groupName);
		if (StringUtils.isEmpty(key)) {
			return null;
		}

		ConfigItem item = configMap.get(key);
		return item == null ? null : ConfigParser.vcfg2cfg(item);
	}

	@Deprecated
	public Config getConfig(String groupName) {
		return getConfigByGroupName(groupName);
	}

	/**
	 * 返回与当前容器内容不同的配置
	 */
	public Map<String, ConfigItem> getUpdatedConfigs(Map<String, ConfigItem> configs) {
		// When the input or configMap is empty, the input map itself is returned. Otherwise a new
		// map holds the entries that are absent here or unequal by ConfigItem.equals, and null
		// values are dropped.
		if (configs == null || configs.isEmpty()) {
			return configs;
		}

		if (configMap == null || configMap.isEmpty()) {
			return configs;
		}

		Map<String, ConfigItem> retCfgs = new ConcurrentHashMap<String, ConfigItem>();
		for (Map.Entry<String, ConfigItem> entry : configs.entrySet()) {
			ConfigItem cfg = entry.getValue();
			if (cfg == null) {
				continue;
			}

			ConfigItem tmp = configMap.get(entry.getKey());
			if (tmp == null) {
				retCfgs.put(entry.getKey(), cfg);
			} else if (!cfg.equals(tmp)) {
				retCfgs.put(entry.getKey(), cfg);
			}
		}
		return retCfgs;
	}

	private void registerXcmdListener() {
		// A failure is only logged, so doInit goes on to load local configs.
		try {
			mtopsdk.mtop.xcommand.c.getInstance().addNewXcmdListener(WswitchXcmdListener.getInstance());
		} catch (Exception e) {
			ConfigLogger.Loge("ConfigContainer", "add WswitchXcmdExListener fail！detail：" + e.getMessage());
		}
	}

	/**
	 * Only removes the listener; configMap, the loaded marks and the token stay in memory.
	 */
	public void uninit() {
		try {
			mtopsdk.mtop.xcommand.c.getInstance().removeNewXcmdListener(WswitchXcmdListener.getInstance());
		} catch (Exception e) {
			ConfigLogger.Loge("ConfigContainer", e.getMessage());
		}
	}

	public void setConfigs(Map<String, ConfigItem> configs) {
		if (configs == null || configs.isEmpty()) {
			return;
		}

		// Stored before any broadcast, so receivers that read back through the container see the
		// new values.
		configMap.putAll(configs);

		boolean isActionDefaultNameNeeded = false;
		for (Map.Entry<String, ConfigItem> entry : configs.entrySet()) {
			if (entry.getValue() != null) {
				ConfigItem cfgItem = entry.getValue();
				if (cfgItem == null) {
					continue;
				}
				// The action lookup uses the item's configName, not the map key.
				String key = ConfigParser.getConfigNameKey(this.appKey, cfgItem.getConfigName());
				String actionName = actionNameMap.get(key);
				ConfigLogger.Logd("ConfigContainer", "send action:gName:" + key + ",iName:" + actionName);
				if (StringUtils.isBlank(actionName)) {
					isActionDefaultNameNeeded = true;
					continue;
				}
				sendActionBroadcast(actionName);
			}
		}
		// All groups without their own action name share a single broadcast under the default
		// action.
		if (isActionDefaultNameNeeded) {
			sendActionBroadcast(getDefaultActionName(this.appKey));
		}
	}

	private void sendActionBroadcast(String actionName) {
		if (mGlobalContext != null) {
			// One Intent is reused for every broadcast; its action is overwritten before each
			// send, so each send hands over a copy (a delivery may come after the next send).
			if (broadcastIntent == null) {
				broadcastIntent = new Intent();
			}
			// 未配置名称，发送默认组名
			if (StringUtils.isBlank(actionName)) {
				String defalutName = getDefaultActionName(this.appKey);
				broadcastIntent.setAction(defalutName);
			} else {
				// 配置了名称，按配置名进行发送
				broadcastIntent.setAction(actionName);
			}
			mGlobalContext.sendBroadcast(new Intent(broadcastIntent));
			// Logged at error level on every send.
			ConfigLogger.Loge("ConfigContainer", "intent actionName:" + broadcastIntent.getAction());
		}
	}

	/**
	 * 获取组名下key的值
	 * 
	 * @param appKey
	 *            应用ID
	 * @param groupName
	 *            配置组
	 * @param key
	 *            项
	 * @param defaultValue
	 *            默认值
	 * @return 取得值
	 */
	public <T> T getConfig(String appKey, String groupName, String key, T defaultValue) {

		// 未加载时先初始化该组
		if (!isConfigLoaded(appKey, groupName)) {
			this.init(appKey, this.channelId, this.appVersion, this.mGlobalContext, this.mIsPrd, new String[] { groupName });
		}

		if (configMap == null || configMap.isEmpty()) {
			return defaultValue;
		}

		if (StringUtils.isEmpty(appKey) || StringUtils.isEmpty(groupName) || StringUtils.isEmpty(key)) {
			return defaultValue;
		}

		try {
			String groupKey = ConfigParser.getConfigNameKey(appKey, groupName);
			ConfigItem cfgItem = configMap.get(groupKey);
			Config cfg = ConfigParser.vcfg2cfg(cfgItem);

			if (cfg != null && cfg.getVal(key) != null) {
				// The cast is unchecked. A stored value of another type fails with
				// ClassCastException at the caller's assignment, outside this try.
				return (T) cfg.getVal(key);
			}
		} catch (Exception e) {
			ConfigLogger.Loge("ConfigContainer", "getConfig error,groupName:" + groupName + ",key:" + key + ",defaultValue:" + defaultValue);
		}

		return defaultValue;
	}

	/**
	 * 获取组名下key的值
	 */
	@Deprecated
	public <T> T getConfig(String groupName, String key, T defaultValue) {
		return getConfig(appKey, groupName, key, defaultValue);
	}

	public String getmAppKey() {
		return appKey;
	}

	public String getTokenValue() {
		// Null when no token has been restored or set.
		return configToken == null ? null : configToken.getToken();
	}

	/**
	 * Groups without a mapped name share the per-app default action name.
	 */
	public String getIntentActionName(String groupName) {
		if (StringUtils.isBlank(groupName)) {
			return null;
		}
		String key = ConfigParser.getConfigNameKey(this.appKey, groupName);
		String name = actionNameMap.get(key);
		if (StringUtils.isBlank(name)) {
			name = getDefaultActionName(this.appKey);
		}
		return name;
	}

	public void reportLocalConfig() {
		ConfigLogger.Logw("ConfigContainer", "ConfigContainer reportLocalConfig begin...");
		try {
			for (Map.Entry<String, ConfigItem> entry : configMap.entrySet()) {
				ConfigItem configItem = entry.getValue();
				if (configItem != null) {
					String groupName = configItem.getConfigName();
					// Builds "Page_configCenter_<name>_<id>_<version>". Example: name "home", id
					// 12, version 3 gives "Page_configCenter_home_12_3".
					StringBuilder builder = new StringBuilder("Page_configCenter");
					builder.append("_");
					builder.append(groupName);
					builder.append("_");
					builder.append(configItem.getId());
					builder.append("_");
					builder.append(configItem.getVersion());
					String configInfo = builder.toString();
					com.alibaba.analytics.monitor.AppMonitor.Alarm.commitSuccess(configInfo, "configCenter");
					ConfigLogger.Logw("ConfigContainer", "AppMonitor.Alarm.commitSuccess,groupName:" + groupName + "->" + configInfo);
				}
			}
			ConfigLogger.Logw("ConfigContainer", "ConfigContainer reportLocalConfig end...");
		} catch (Throwable e) {
			ConfigLogger.Loge("ConfigContainer", "AppMonitor.Alarm.commitSuccess failed");
		}
	}

	/**
	 * Runs on every successful init but queries the package manager only while appVersion is
	 * blank. Its failure is logged and leaves appVersion unset.
	 */
	private synchronized void initAppVersion(Context context) {
		try {
			if (StringUtils.isBlank(appVersion)) {
				appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
				ConfigLogger.Logw("ConfigContainer", "ConfigContainer.initAppVersion,mAppVersion:" + appVersion);
			}
		} catch (Exception e) {
			ConfigLogger.Loge("ConfigContainer", "ConfigCenterLifecycleObserver.getVersionName,an exception occurred,msg:" + e.getMessage());
		}
	}

	// IConfigCenterService, as ConfigContainerAdapter reaches the container through Services

	/**
	 * init with the context given at the app's start.
	 */
	public void init(String appKey, String deviceId, String appVersion, boolean isPrd, String[] gNames) {
		init(appKey, deviceId, appVersion, mGlobalContext, isPrd, gNames);
	}

	public String getConfigRecommend(String appKey, String groupName, String key, String defaultValue) {
		// T is inferred as String from defaultValue, so a non-String stored value makes the
		// returned cast fail in this method.
		return getConfig(appKey, groupName, key, defaultValue);
	}

	public String getConfigContent(String groupName) {
		return getConfigContentRecommand(appKey, groupName);
	}

	public String getConfigContentRecommand(String appKey, String groupName) {
		Config config = getConfigByGroupName(appKey, groupName);
		// Null when the group has no item, including when its lazy init failed.
		return config == null ? null : JSON.toJSONString(config);
	}

	public void addIntentActionGroupNames(String[] groupNames) {
		addIntentActionNameMapping(groupNames);
	}

	public String getIntentActionNameByGroupName(String groupName) {
		return getIntentActionName(groupName);
	}

	@Override
	public String toString() {
		return "ConfigContainer [mConfigMap=" + configMap + "]";
	}
}
