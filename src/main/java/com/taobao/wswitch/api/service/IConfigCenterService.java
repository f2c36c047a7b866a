package com.taobao.wswitch.api.service;

/**
 * The config centre as a service (implemented by ConfigContainer): groups are loaded with init or
 * addExtraGroup, values read by group and key, a group's whole content read as JSON.
 */
public interface IConfigCenterService {

    void init(String appKey, String deviceId, String appVersion, boolean isPrd, String[] groupNames);

    void addExtraGroup(String appKey, String groupName, boolean isPrd);

    /**
     * The value of key in the app's group, or defaultValue.
     */
    String getConfigRecommend(String appKey, String groupName, String key, String defaultValue);

    <T> T getConfig(String groupName, String key, T defaultValue);

    /**
     * The group's content as JSON ({id, version, data}); null when the group is not held.
     */
    String getConfigContent(String groupName);

    String getConfigContentRecommand(String appKey, String groupName);

    /**
     * Gives these groups broadcast actions of their own.
     */
    void addIntentActionGroupNames(String[] groupNames);

    String getIntentActionNameByGroupName(String groupName);

    void reportLocalConfig();
}
