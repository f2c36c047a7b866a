package com.taobao.wswitch.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.wswitch.model.Config;
import com.taobao.wswitch.model.ConfigFile;
import com.taobao.wswitch.model.ConfigItem;
import com.taobao.wswitch.model.ConfigKeyDetail;
import com.taobao.wswitch.model.ConfigMtopResponse;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mtopsdk.common.util.StringUtils;

/**
 * Keys, names, flags and parsing of the config centre. A group's content is a JSON object: each
 * key maps to its value (text; other JSON is kept as its text) or to {"value", "start", "end"} for
 * a value that holds only in that time window (ms).
 */
public class ConfigParser {
    /** Status flag: the server wants a receipt for the group's version. */
    public static final int STATUS_RECEIPT = 1;
    /** Status flag: the group's content is encrypted. */
    public static final int STATUS_ENCRYPTED = 2;
    private static final String UPDATE_ACTION = "com.taobao.taobao.config.update.notify";

    /**
     * The request-queue key of a group (and version, when given); the same whatever appKey is
     * passed, so a request queued without one is found by the container's dequeue with its appKey.
     * Null for an empty group name.
     */
    public static String getConfigKey(String appKey, String groupName, String version) {
        if (StringUtils.isEmpty(groupName)) {
            return null;
        }
        return groupName + "|" + (version == null ? "" : version);
    }

    /**
     * The key a group is held under in the container: its name. The container serves one app, so
     * configs stored with no appKey (synced) and those read with the app's key meet. Null for an
     * empty name.
     */
    public static String getConfigNameKey(String appKey, String groupName) {
        return StringUtils.isEmpty(groupName) ? null : groupName;
    }

    /**
     * The broadcast action for a group's update.
     */
    public static String getIActionNameByGroupName(String appKey, String groupName) {
        return getIActionNameByAppKey(appKey) + "_" + groupName;
    }

    /**
     * The broadcast action for updates of groups that have no action of their own; the one
     * ConfigContainerAdapter listens for.
     */
    public static String getIActionNameByAppKey(String appKey) {
        return StringUtils.isBlank(appKey) ? UPDATE_ACTION : UPDATE_ACTION + "_" + appKey;
    }

    public static boolean isReceiptedNeeded(int status) {
        return (status & STATUS_RECEIPT) != 0;
    }

    public static boolean isDefaultDecryptionNeeded(int status) {
        return (status & STATUS_ENCRYPTED) != 0;
    }

    public static Long toLong(String value, Long defaultValue) {
        try {
            return value == null ? defaultValue : Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * A group's content as its keys; null when it is not a JSON object.
     */
    public static Map<String, ConfigKeyDetail> getConfigKeyValueDetailByJson(String content) {
        JSONObject json;
        try {
            json = JSON.parseObject(content);
        } catch (Exception e) {
            ConfigLogger.Loge("ConfigContainer", "content is no JSON object: " + content);
            return null;
        }
        if (json == null) {
            return null;
        }
        Map<String, ConfigKeyDetail> details = new LinkedHashMap<String, ConfigKeyDetail>();
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object value = e.getValue();
            if (value instanceof JSONObject && ((JSONObject) value).containsKey("value")) {
                JSONObject timed = (JSONObject) value;
                details.put(e.getKey(), new ConfigKeyDetail(timed.getString("value"), toLong(timed.getString("start"), 0L),
                        toLong(timed.getString("end"), 0L)));
            } else if (value != null) {
                details.put(e.getKey(), new ConfigKeyDetail(value instanceof String ? (String) value : JSON.toJSONString(value), 0, 0));
            }
        }
        return details;
    }

    /**
     * The text a config reply carries.
     */
    public static String getMtopResultDetail(ConfigMtopResponse response) {
        return response == null ? null : response.getData();
    }

    /**
     * A detail reply's file list; null when it does not parse.
     */
    public static List<ConfigFile> result2CfgFileList(String result) {
        try {
            return JSON.parseArray(result, ConfigFile.class);
        } catch (Exception e) {
            ConfigLogger.Loge("ConfigContainer", "file list does not parse: " + result);
            return null;
        }
    }

    /**
     * "a=1&amp;b=2" as a map; pairs without "=" are left out.
     */
    public static Map<String, String> string2Map(String text) {
        Map<String, String> map = new HashMap<String, String>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        return map;
    }

    /**
     * A cached group read back from its JSON; null unless it parses and has a name.
     */
    public static ConfigItem string2ValidConfig(String json) {
        try {
            ConfigItem item = JSON.parseObject(json, ConfigItem.class);
            return item == null || StringUtils.isEmpty(item.getConfigName()) ? null : item;
        } catch (Exception e) {
            ConfigLogger.Loge("ConfigContainer", "cached config does not parse: " + e.getMessage());
            return null;
        }
    }

    /**
     * The group as readers see it: the keys whose time window holds now.
     */
    public static Config vcfg2cfg(ConfigItem item) {
        if (item == null) {
            return null;
        }
        Map<String, String> data = new HashMap<String, String>();
        long now = System.currentTimeMillis();
        if (item.getKcfgWithTimerMap() != null) {
            for (Map.Entry<String, ConfigKeyDetail> e : item.getKcfgWithTimerMap().entrySet()) {
                if (e.getValue() != null && e.getValue().isValidAt(now)) {
                    data.put(e.getKey(), e.getValue().getValue());
                }
            }
        }
        return new Config(item.getId(), item.getVersion(), data);
    }
}
