/*
 * Wraps the config-center service behind a process-wide singleton. Lookups, group registration and
 * reporting are forwarded to an IConfigCenterService, which Services.get fetches on an AsyncTask.
 * While the service is still unbound, most forwarding methods return their default or null and
 * start another background lookup. Group names passed to init before the service is ready wait in
 * a static bounded queue and are sent with the next init that finds the service bound. init also
 * registers a broadcast receiver for an update action built from the app key; a matching broadcast
 * marks the singleton changed and notifies its Observers.
 */
package com.taobao.wswitch.api.business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.taobao.android.service.Services;
import com.taobao.wswitch.model.Config;
import com.taobao.wswitch.util.ConfigLogger;
import com.taobao.wswitch.api.service.IConfigCenterService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import mtopsdk.common.util.StringUtils;

/**
 * 统一存储访问配置类,详细的使用方式见IConfigCenterService
 */
public class ConfigContainerAdapter extends Observable {

    /**
     * Shared by all callers and null until a background lookup returns; most methods check it
     * before use and start a lookup when it is missing.
     */
    private static IConfigCenterService configCenterService;
    /**
     * Set by init(Context) only while the service is unbound; both the service lookup and receiver
     * registration need it, so neither happens before it is set.
     */
    private static Context appContext;
    private static ConfigContainerAdapter instance = new ConfigContainerAdapter();
    private static final int CONFIG_GROUP_MAX = 1000;
    /**
     * Static FIFO of group names from init calls made before the service was bound. offer silently
     * drops names once 1000 are waiting. The next init that finds the service bound drains it.
     */
    private static final BlockingQueue<String> pendingGroupNames = new LinkedBlockingQueue<String>(CONFIG_GROUP_MAX);
    /**
     * Update action built from the first non-blank name passed to resolveUpdateAction; once set,
     * it is returned for every later non-blank name.
     */
    private String cachedActionName = null;
    /**
     * Maps each action name to its registered receiver so the same action is never registered
     * twice; accessed only inside the synchronized registerUpdateReceiver.
     */
    private final Map<String, BroadcastReceiver> updateReceivers = new HashMap<String, BroadcastReceiver>();

    /**
     * The field is already created at class load, so this normally just returns it; the null
     * branch recreates it under the class lock.
     */
    public static synchronized ConfigContainerAdapter getInstance() {
        if (instance == null) {
            instance = new ConfigContainerAdapter();
        }
        return instance;
    }

    /**
     * A null context, or a service that is already bound, makes this a no-op, so calls made after
     * binding do not replace the stored context.
     */
    public void init(Context context) {
        if (context != null && configCenterService == null) {
            ConfigContainerAdapter.appContext = context;
            new AsyncTask<Object, Integer, Boolean>() {
                @Override
                protected Boolean doInBackground(Object... params) {
                    // Re-checked on the worker thread because several tasks can be queued before
                    // the first lookup finishes.
                    if (configCenterService == null) {
                        configCenterService = Services.get(appContext,
                                IConfigCenterService.class);
                    }
                    return true;
                }
            }.execute(new Object());
        }
    }

    /**
     * Same lookup as init(Context), started lazily by callers that find the service unbound;
     * without a stored context nothing happens, so the adapter never reaches the service until
     * init(Context) has run.
     */
    private void bindServiceAsync() {
        if (appContext != null && configCenterService == null) {
            new AsyncTask<Object, Integer, Boolean>() {
                @Override
                protected Boolean doInBackground(Object... params) {
                    if (configCenterService == null) {
                        configCenterService = Services.get(appContext,
                                IConfigCenterService.class);
                    }
                    return true;
                }
            }.execute(new Object());
        }
    }

    /**
     * Observable delivers notifyObservers only when the changed flag is set, so setChanged must
     * come first; observers receive no argument.
     */
    private void notifyConfigChanged() {
        setChanged();
        notifyObservers();
    }


    /**
     * 初始化
     *
     * @param appKey               appKey
     * @param deviceID             deviceId
     * @param appVersion           appVersion
     * @param recommendedGroupList 要取的配置group
     */
    public void init(String appKey, String deviceID, String appVersion, boolean isPrd, String[] recommendedGroupList) {
        // With no groups there is nothing to submit, so even the update receiver is not
        // registered.
        if (recommendedGroupList == null || recommendedGroupList.length == 0) {
            return;
        }
        try {
            ConfigLogger.Loge("ConfigContainer", "ConfigContainerAdapter init entry");

            // Runs before the service check so update broadcasts are received even when this call
            // only queues groups.
            registerUpdateReceiver(appKey);
            if (configCenterService == null) {
                // 服务未就绪时先缓存group名称,待下次初始化时一并提交
                for (String recommendGroup : recommendedGroupList) {
                    if (recommendGroup != null) {
                        // offer rather than put, so a full queue drops the name instead of
                        // blocking the caller.
                        pendingGroupNames.offer(recommendGroup);
                    }
                }
                // Starts the lookup so that a later init can submit its own groups together with
                // these queued ones.
                bindServiceAsync();
                ConfigLogger.Logw("ConfigContainer", "ConfigContainerAdapter init fail! service is null!");
                return;
            }
            ConfigLogger.Logw("ConfigContainer", "ConfigContainerAdapter init start:" + System.currentTimeMillis());
            // Copied into an ArrayList because the Arrays.asList view cannot grow. Example: groups
            // {a, b} with c queued earlier produce [a, b, c].
            List<String> totalGroupList = new ArrayList<String>(Arrays.asList(recommendedGroupList));
            if (!pendingGroupNames.isEmpty()) {
                // Bounded by the queue capacity so draining stops even if other threads keep
                // adding; poll returns null once the queue is empty.
                for(int i = 0; i < CONFIG_GROUP_MAX; i++) {
                    String recommendGroup = pendingGroupNames.poll();
                    if (recommendGroup == null)
                        break;
                    totalGroupList.add(recommendGroup);
                }
            }
            String[] groupArray = totalGroupList.toArray(new String[totalGroupList.size()]);
            configCenterService.init(appKey, deviceID, appVersion, isPrd, groupArray);
        } catch (Throwable e) {
            // Throwable is caught so a failure in receiver registration or in the service call is
            // only logged, and the stop log below still runs.
            ConfigLogger.Loge("ConfigContainer", "configCenterService init exception,appKey:" + appKey
                    + ",deviceId:" + deviceID + ",appVersion:" + appVersion + ",groupNames:" + recommendedGroupList
                    + ",isPrd" + isPrd + ",detail:" + e.getMessage());
        }
        ConfigLogger.Logw("ConfigContainer", "ConfigContainerAdapter init stop:" + System.currentTimeMillis());
    }

    /**
     * 增加其它config group加载
     *
     * @param appKey    appKey
     * @param groupName 要取的配置group名称
     * @param isPrd     是否是线上配置
     */
    public void addExtraGroup(String appKey, String groupName, boolean isPrd) {
        // An unbound service only triggers a lookup; the group is not remembered for later.
        if (configCenterService == null) {
            bindServiceAsync();
        } else {
            try {
                configCenterService.addExtraGroup(appKey, groupName, isPrd);
            } catch (Exception e) {
                ConfigLogger.Loge("ConfigContainer", "configCenterService addExtraGroup exception,appKey:" + appKey
                        + ",groupName" + groupName + ",detail:" + e.getMessage());
            }
        }
    }

    /**
     * 获取配置中心配置信息,服务不可用或获取失败时返回默认值
     *
     * @param appKey     appKey
     * @param loggerName 配置group名称
     * @param keyName    配置项名称
     * @param defaultVal 默认值
     */
    public String getConfig(String appKey, String loggerName, String keyName, String defaultVal) {
        // Starts from the default, so both an unbound service and a thrown exception return
        // defaultVal.
        String ret = defaultVal;
        if (configCenterService == null) {
            bindServiceAsync();
        } else {
            try {
                ret = configCenterService.getConfigRecommend(appKey, loggerName, keyName, defaultVal);
            } catch (Exception e) {
                ConfigLogger.Loge("ConfigContainer", "configCenterService getConfig exception,appKey:" + appKey
                        + ",groupName" + loggerName + ",key:" + keyName + ",detail:" + e.getMessage());
            }
        }
        return ret;
    }

    /**
     * Same fallback as the four-argument form, but forwards to the service's getConfig, which
     * takes no app key.
     */
    @Deprecated
    public String getConfig(String loggerName, String keyName, String defaultVal) {
        String ret = defaultVal;
        if (configCenterService == null) {
            bindServiceAsync();
        } else {
            try {
                ret = configCenterService.getConfig(loggerName, keyName, defaultVal);
            } catch (Exception e) {
                ConfigLogger.Loge("ConfigContainer", "configCenterService getConfig exception,groupName:" + loggerName
                        + ",key:" + keyName + ",detail:" + e.getMessage());
            }
        }
        return ret;
    }

    /**
     * 获取某组完整配置信息
     *
     * @param loggerName 配置group名称
     */
    public Config getConfigContent(String loggerName) {
        // Returns null when the service is unbound, the content is blank, or the JSON does not
        // parse into a Config.
        Config config = null;
        if (configCenterService == null) {
            bindServiceAsync();
        } else {
            String contents = null;
            try {
                contents = configCenterService.getConfigContent(loggerName);
            } catch (Exception e) {
                ConfigLogger.Loge("ConfigContainer", "configCenterService getConfig exception,groupName:"
                        + loggerName + ",detail:" + e.getMessage());
            }

            // Blank content counts as absent and is not parsed, so no empty Config is produced.
            if (!StringUtils.isBlank(contents)) {
                try {
                    config = JSON.parseObject(contents, Config.class);
                } catch (Exception e) {
                    ConfigLogger.Loge("ConfigContainer", "JSON.parseObject exception,contents:" + contents
                            + ",detail:" + e.getMessage());
                }
            }
        }
        return config;
    }

    /**
     * 获取某组完整配置信息
     *
     * @param appKey     appKey
     * @param loggerName 配置group名称
     */
    public Config getConfigContent(String appKey, String loggerName) {
        // Same result rules as the one-argument form, but the content is fetched through
        // getConfigContentRecommand with the app key.
        Config config = null;
        if (configCenterService == null) {
            bindServiceAsync();
        } else {
            String contents = null;
            try {
                contents = configCenterService.getConfigContentRecommand(appKey, loggerName);
            } catch (Exception e) {
                ConfigLogger.Loge("ConfigContainer", "configCenterService getConfig exception,appKey:" + appKey
                        + ",groupName:" + loggerName + ",detail:" + e.getMessage());
            }

            if (!StringUtils.isBlank(contents)) {
                try {
                    config = JSON.parseObject(contents, Config.class);
                } catch (Exception e) {
                    ConfigLogger.Loge("ConfigContainer", "JSON.parseObject exception,contents:" + contents
                            + ",detail:" + e.getMessage());
                }
            }
        }
        return config;
    }

    /**
     * init passes appKey as groupName. A receiver is registered only once for each resolved action.
     */
    private synchronized void registerUpdateReceiver(String groupName) {
        // Without a context nothing is registered and nothing is recorded, so a later init after
        // init(Context) can still register.
        if (appContext != null) {
            final String actionName = resolveUpdateAction(groupName);
            if (updateReceivers.containsKey(actionName)) {
                return;
            }
            IntentFilter intentFilter = new IntentFilter();
            BroadcastReceiver receiver = new ConfigContainertDefaultReceiver(actionName);
            intentFilter.addAction(actionName);
            // The receiver is recorded only after registerReceiver returns; nothing in this class
            // unregisters it.
            appContext.registerReceiver(receiver, intentFilter);
            updateReceivers.put(actionName, receiver);
        }
    }

    /**
     * A blank name maps to the bare action and leaves the cache alone. A non-blank name is cached
     * on first use. Example: a first call with key A returns the action ending in _A, and a later
     * call with key B still returns that cached value, so B gets no receiver of its own.
     */
    private String resolveUpdateAction(String defaultGroup) {
        if (StringUtils.isBlank(defaultGroup)) {
            return buildUpdateAction(defaultGroup);
        }

        if (StringUtils.isBlank(cachedActionName)) {
            cachedActionName = buildUpdateAction(defaultGroup);
        }
        return cachedActionName;
    }

    private static String buildUpdateAction(String defaultGroup) {
        // A blank group gives the base action; otherwise an underscore and the group are appended.
        // Example: group 12345 gives the base action followed by _12345.
        return StringUtils.isBlank(defaultGroup) ? "com.taobao.taobao.config.update.notify"
                : "com.taobao.taobao.config.update.notify_" + defaultGroup;
    }

    /**
     * Each instance listens for one action and passes a match on to the singleton's observers.
     */
    private class ConfigContainertDefaultReceiver extends BroadcastReceiver {

        private String actionName = null;

        public ConfigContainertDefaultReceiver(String defaultActionName) {
            this.actionName = defaultActionName;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ConfigLogger.Logw("ConfigContainer", "remotebusiness ConfigContainerReceiver onReceive");
            if (intent != null) {
                String action = intent.getAction();
                ConfigLogger.Logw("ConfigContainer", "action : " + action);
                // The action is compared, ignoring case, with the action this receiver was built
                // for; blank or other actions are ignored.
                if (!StringUtils.isBlank(action)
                        && action.equalsIgnoreCase(actionName)) {
                    ConfigContainerAdapter.getInstance().notifyConfigChanged();
                }
            }
        }
    }

    /**
     * @param loggerName   配置group名称
     * @param keyName      配置项名称
     * @param defaultValue 默认配置值
     * @return 按照JSON解析成为List<String>的结果;配置为空或解析失败时返回空列表
     */
    public List<String> getConfigListByKey(String appKey, String loggerName, String keyName, String defaultValue) {
        // Reads through getConfig, so an unbound service makes defaultValue the text that is
        // parsed. Example: the text ["a","b"] gives a two-element list; blank or unparsable text
        // gives an empty list, never null.
        List<String> result = null;
        String actionList = getConfig(appKey, loggerName, keyName, defaultValue);
        if (StringUtils.isBlank(actionList)) {
            result = new ArrayList<String>();
        } else {
            try {
                result = (List<String>) JSON.parseObject(actionList, new TypeReference<List<String>>() {
                });
            } catch (Exception e) {
                ConfigLogger.Loge("ConfigContainer", "string value to list action fail! content:" + actionList
                        + ",detail:" + e.getMessage());
                result = new ArrayList<String>();
            }
        }
        return result;
    }

    /**
     * @param loggerName   配置group名称
     * @param keyName      配置项名称
     * @param defaultValue 默认配置值
     * @return 按照JSON解析成为Map<String,String>的结果;配置为空或解析失败时返回空Map
     */
    public Map<String, String> getConfigMapByKey(String appKey, String loggerName, String keyName, String defaultValue) {
        // Example: the text {"k":"v"} gives a map with one entry; blank or unparsable text gives
        // an empty map, never null.
        Map<String, String> result = null;
        String actionList = getConfig(appKey, loggerName, keyName, defaultValue);
        if (StringUtils.isBlank(actionList)) {
            result = new HashMap<String, String>();
        } else {
            try {
                result = (Map<String, String>) JSON.parseObject(actionList, new TypeReference<Map<String, String>>() {
                });
            } catch (Exception e) {
                ConfigLogger.Loge("ConfigContainer", "string value to map action fail! content:" + actionList
                        + ",detail:" + e.getMessage());
                result = new HashMap<String, String>();
            }
        }
        return result;
    }

    /**
     * 添加关联广播action的配置group名称列表
     *
     * @param groupNames group names arry
     */
    public void addIntentActionGroupNames(String[] groupNames) {
        // Null or empty input is ignored before the service is checked, so it does not trigger a
        // lookup.
        if (groupNames != null && groupNames.length > 0) {
            if (configCenterService == null) {
                bindServiceAsync();
            } else {
                try {
                    configCenterService.addIntentActionGroupNames(groupNames);
                } catch (Exception e) {
                    ConfigLogger.Loge("ConfigContainer", "configCenterService addIntentActionGroupNames exception,groupNames:"
                            + groupNames + ",detail:" + e.getMessage());
                }
            }
        }
    }

    public String getIntentActionNameByGroupName(String groupName) {
        String intentActionName = null;
        // Returns null for a blank name, an unbound service or a failed call.
        if (!StringUtils.isBlank(groupName)) {
            if (configCenterService == null) {
                bindServiceAsync();
            } else {
                try {
                    intentActionName = configCenterService.getIntentActionNameByGroupName(groupName);
                } catch (Exception e) {
                    ConfigLogger.Loge("ConfigContainer", "configCenterService getIntentActionNameByGroupName exception,groupName:"
                            + groupName + ",detail:" + e.getMessage());
                }
            }
        }
        return intentActionName;
    }

    /**
     * 上报本地配置
     */
    public void reportLocalConfig() {
        // Unlike the other forwarders, this does not start a lookup when the service is unbound;
        // any Throwable, including one from a missing service, is logged and swallowed.
        try {
            configCenterService.reportLocalConfig();
        } catch (Throwable e) {
            ConfigLogger.Loge("ConfigContainer", "configCenterService reportLocalConfig an exception occurred, "
                    + e.getMessage());
        }
    }
}
