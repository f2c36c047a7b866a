/*
 * Sends one config-detail request to the server for a fixed set of group names. syncByDefault
 * keeps only the groups that ConfigRequestQueue.enqueueIfAbsent accepts. It describes each kept
 * group with the id and version from the local ConfigContainer cache, serialises the set to JSON
 * and posts it asynchronously along with any pending receipts. ConfigSyncCallback handles the
 * response and removes the groups from the queue.
 */
package com.taobao.wswitch.config.sync;

import com.alibaba.fastjson.JSON;
import com.taobao.wswitch.container.ConfigContainer;
import com.taobao.wswitch.model.Config;
import com.taobao.wswitch.model.ConfigDetailInputDO;
import com.taobao.wswitch.model.ConfigGroup;
import com.taobao.wswitch.util.ConfigLogger;
import com.taobao.wswitch.util.ConfigRequestQueue;
import com.taobao.wswitch.util.ReceiptStore;
import mtopsdk.common.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

import mtopsdk.mtop.common.MtopNetworkProp;
import mtopsdk.mtop.domain.MethodEnum;
import mtopsdk.mtop.domain.MtopRequest;

/**
 * 按照默认配置group向服务端同步配置
 */
public class ConfigGroupSyncer {
    private final String[] groupNames;
    private final String configToken;
    /**
     * Token-registration retry count, passed on unchanged to the callback.
     */
    private int loopTime = 0;
    private String appVersion = "";

    public ConfigGroupSyncer(String[] defaultGroupNames, String token, int currentLoopTime, String staffVersion) {
        this.groupNames = defaultGroupNames;
        this.configToken = token;
        this.loopTime = currentLoopTime;
        this.appVersion = staffVersion;
    }

    /**
     * A group that is not cached is sent with its name only; otherwise the cached id and the
     * version, as a string, are added.
     */
    private ConfigGroup buildConfigGroup(String groupName) {
        ConfigGroup configGroup = new ConfigGroup();
        configGroup.setName(groupName);
        Config config = ConfigContainer.getInstance().getConfigByGroupName(groupName);
        if (config != null) {
            configGroup.setId(config.getId());
            configGroup.setVersion("" + config.getVersion());
        }
        ConfigLogger.Logi(LOG_MODULE, ("Request ConfigGroup :" + configGroup));
        return configGroup;
    }

    /**
     * 按照配置default-group信息同步
     */
    public synchronized void syncByDefault() {
        if (groupNames != null && groupNames.length > 0) {
            try {
                Set<ConfigGroup> groupSet = new HashSet<ConfigGroup>();

                // prepare configGroups to be toke up.
                for (String group : groupNames) {
                    // enqueueIfAbsent both checks and records the group, so a group is sent only
                    // if it was not already queued; blank names are skipped.
                    if (!StringUtils.isEmpty(group) && ConfigRequestQueue.enqueueIfAbsent(null, group, null)) {
                        ConfigGroup configGroup = buildConfigGroup(group);
                        if (configGroup != null) {
                            groupSet.add(configGroup);
                        }
                    }
                }

                // No request is sent when every group was skipped.
                if (groupSet.size() > 0) {
                    String groupCfgSet = JSON.toJSONString(groupSet);
                    sendConfigDetailRequest(groupCfgSet);
                }
            } catch (Throwable e) {
                ConfigLogger.Loge(LOG_MODULE, "syncByDefault failed :" + e.getMessage());
            }
        }
    }

    private void sendConfigDetailRequest(String configCfgGroup) {
        ConfigDetailInputDO deido = new ConfigDetailInputDO(configCfgGroup, configToken);

        // Pending receipts are attached to this request and cleared from the store in the same
        // step.
        deido.setReceipt(ReceiptStore.getAndClearReceiptInfoListInJson());

        if (!StringUtils.isBlank(appVersion)) {
            deido.setAppVersion(appVersion);
        }
        MtopRequest request = mtopsdk.mtop.util.MtopConvert.inputDoToMtopRequest(deido);

        MtopNetworkProp requestProp = new MtopNetworkProp();
        requestProp.setMethod(MethodEnum.POST);
        mtopsdk.mtop.MtopBuilder invokeBuilder = new mtopsdk.mtop.MtopBuilder(request, requestProp, null, null);
        invokeBuilder.setContext(new Object());
        // The callback gets the whole groupNames array, not only the groups sent this time, plus
        // the retry count and version.
        invokeBuilder.setCallback(new ConfigSyncCallback(groupNames, loopTime, appVersion));

        invokeBuilder.asyncApiCall();
    }

    private static final String LOG_MODULE = "ConfigContainer";
}
