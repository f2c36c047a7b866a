/*
 * Handles the server's answer to a config-detail request. It first releases the request's groups
 * from ConfigRequestQueue. On a failure code it logs a reason; when the token is reported
 * unregistered it re-registers the token while the incremented retry count stays below 2. On
 * success it turns each returned ConfigFile into a ConfigItem, fetching content from a CDN when
 * the file only holds a reference and sending a receipt for each outcome. The items are merged
 * with the cache, default groups that got nothing keep their valid cached item with a fresh update
 * time, and the result is written to disk.
 */
package com.taobao.wswitch.config.sync;

import com.taobao.wswitch.container.ConfigContainer;
import com.taobao.wswitch.model.ConfigFile;
import com.taobao.wswitch.model.ConfigItem;
import com.taobao.wswitch.model.ConfigKeyDetail;
import com.taobao.wswitch.model.ConfigMtopResponse;
import com.taobao.wswitch.util.CdnResourceUtil;
import com.taobao.wswitch.util.ConfigLogger;
import com.taobao.wswitch.util.ConfigParser;
import com.taobao.wswitch.util.ConfigRequestQueue;
import mtopsdk.common.util.StringUtils;
import com.taobao.wswitch.util.UsageTracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.common.DefaultMtopCallback;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.util.MtopConvert;

class ConfigSyncCallback extends DefaultMtopCallback {

    private String[] groupNames;
    /**
     * Number of token re-registrations already made; it rises by one with each unregistered-token
     * failure.
     */
    private int loopTime;
    private String appVersion = "";

	public ConfigSyncCallback() {
	}

	public ConfigSyncCallback(String[] groupNames, int loopTime, String staffVersion) {
        this.groupNames = groupNames;
        this.loopTime = loopTime;
        this.appVersion = staffVersion;
    }
	
    @Override
    public void onFinished(MtopFinishEvent finishEvent, Object object) {
        super.onFinished(finishEvent, object);
        if (finishEvent != null && finishEvent.getMtopResponse() != null) {
            MtopResponse mtopResponse = finishEvent.getMtopResponse();
            ConfigLogger.Logd("ConfigContainer", "init config action on data arrive");
            // Done before any result check so the groups can be requested again whatever the
            // outcome.
            ConfigRequestQueue.dequeue(null, groupNames, null);

            if (mtopResponse == null) {
                ConfigLogger.Loge("ConfigContainer", "init config request result is null!");
                return;
            }

            StringBuilder reason = new StringBuilder();
            if (!mtopResponse.isApiSuccess()) {
            	String retError = mtopResponse.getRetCode() + "::" + mtopResponse.getRetMsg();
            	// Every failure is reported to usage tracking with its code and message before it
            	// is classified.
            	UsageTracker.log("Page_ConfigCenter", 30001, "SyncConfigsFromApi", retError);
                // "MC_BIZ_UNREGISTER","MC_BIZ_NORESULTS","MC_BIZ_EXCEPTION"
                String errCode = mtopResponse.getRetCode();
                if ("MC_BIZ_UNREGISTER".equalsIgnoreCase(errCode)) {
                    reason.append("init config request fail,detail：").append(
                            "configToken is unregistered or has missed!");
                    // re-register token.
                    loopTime++;
                    // Example: a first request carries 0, which becomes 1 and triggers one
                    // re-registration; a request already at 1 reaches 2 and returns here without
                    // logging a reason.
                    if (loopTime < // token注册重试次数
                            2) {
                        ConfigLogger.Loge(LOG_MODULE, "synConfigTokenRequest retry,loopTime:" + loopTime);
                        // The same groups, the incremented count and the version go to token
                        // registration.
                        ConfigTokenRequester.synConfigTokenRequest(groupNames, loopTime, appVersion);
                    } else {
                        return;
                    }
                } else if ("MC_BIZ_NORESULTS".equalsIgnoreCase(errCode)) {
                    reason.append("init config request fail,detail：")
                            .append("there is no available result matched on server side!");
                } else if ("MC_BIZ_EXCEPTION".equalsIgnoreCase(errCode)) {
                    reason.append("init config request fail,detail：")
                            .append("there is something exception on server!");
                } else {
                    reason.append("init config request fail,detail：").append("unKnown error occured on server!");
                }
                ConfigLogger.Loge(LOG_MODULE, reason.toString() + "; retError:" + retError);
                return;
            } else {
                try {
                    ConfigMtopResponse teledsMtopRet = (ConfigMtopResponse) MtopConvert.mtopResponseToOutputDO(
                            mtopResponse, ConfigMtopResponse.class);
                    String resultContent = ConfigParser.getMtopResultDetail(teledsMtopRet);
                    Map<String, ConfigItem> tempMap = new HashMap<String, ConfigItem>();
					/*
					 *  处理空包
					 */
					if (StringUtils.isEmpty(resultContent)) {
						mergeAndSaveConfigs(tempMap);
						return;
					}
					
					ConfigLogger.Logd("ConfigContainer", "mtop result content:"
							+ resultContent);
					List<ConfigFile> cfgFileList = ConfigParser.result2CfgFileList(resultContent);
                    
					if (cfgFileList == null || cfgFileList.isEmpty()) {
						mergeAndSaveConfigs(tempMap);
						return;
					}

                    // Files that fail to build are skipped; a later file with the same name key
                    // replaces an earlier one in the map.
                    for (ConfigFile cf : cfgFileList) {
                        ConfigItem tconfig = buildConfigFromFile(cf);
                        if (tconfig == null) {
                            continue;
                        }
                        String configName = ConfigParser.getConfigNameKey(null, tconfig.getConfigName());
                        if (!StringUtils.isEmpty(configName)) {
                            tempMap.put(configName, tconfig);
                            
                            UsageTracker.log("Page_ConfigCenter", 29005, "SyncConfigsFromApi", null, null, "group=" 
                            + tconfig.getConfigName() + ";version:" + tconfig.getVersion()
                            + ";data=" + cf.getData());
                        }
                    }
                    
                    mergeAndSaveConfigs(tempMap);                    
	
                } catch (Exception e) {
                    ConfigLogger.Loge("ConfigContainer", e.getMessage());
                }
            }
        } else {
            ConfigLogger.Loge("ConfigContainer", "invalid MtopFinishEvent or MtopResponse ");
        }
    }

	/**
	 * Nothing is saved without default groups. getUpdatedConfigs returns the items to keep from
	 * the fresh map, and a non-empty result is installed with setConfigs. Each default group not
	 * in that result falls back to its valid cached item, stamped with the current time. The union
	 * is saved, so a default group with neither is left out of the disk write.
	 */
	private void mergeAndSaveConfigs(Map<String, ConfigItem> tempMap) {
		if (groupNames == null || groupNames.length <= 0) {
		    return;
		}

		Map<String, ConfigItem> holdConfigs = ConfigContainer.getInstance()
		        .getUpdatedConfigs(tempMap);
		if (holdConfigs == null) {
		    holdConfigs = new HashMap<String, ConfigItem>();
		} else if (!holdConfigs.isEmpty()) {
		    ConfigContainer.getInstance().setConfigs(
		            holdConfigs);
		}
		
		Map<String, ConfigItem> configs = new HashMap<String, ConfigItem>();
		
		configs.putAll(holdConfigs);
		long currentTime = System.currentTimeMillis();
		for (String defGroupName : groupNames) {
		    if (StringUtils.isBlank(defGroupName)) {
		        continue;
		    }
		    String configName = ConfigParser.getConfigNameKey(null, defGroupName);
		    if (StringUtils.isBlank(configName)) {
		        continue;
		    }
		    
		    if(configs.get(configName) == null) {
		    	ConfigItem tmpConfig = ConfigContainer
		                .getInstance()
		                .getValidConfigByGroupName(defGroupName);
		    	
		        if (tmpConfig != null) {
			    	tmpConfig.setLastUpdateTime(currentTime);
			        configs.put(configName, tmpConfig);
		        }

		    }
		
		}
		
		ConfigContainer.getInstance().saveConfigs2disk(configs);
	}

    
    /**
     * Returns null after sending a receipt with an error code when the CDN download or parsing
     * fails; any other exception is only logged and also yields null.
     */
    private ConfigItem buildConfigFromFile(ConfigFile cfgFile) {
    	ConfigItem result = null;
        if (cfgFile == null) {
			return result;
		}

        ConfigItem tconfig = new ConfigItem(cfgFile.getId(),
        		cfgFile.getName(), null, cfgFile.getRefer(),
                cfgFile.getVersion(), cfgFile.getStatus());
        tconfig.setSyncPeriod(cfgFile.getSyncPeriod());
        try {
            String content = null;
            String cfgReferId = cfgFile.getRefer();
            // Inline data is used when there is no reference id; otherwise the content is
            // downloaded synchronously on the callback's thread.
            if (StringUtils.isEmpty(cfgReferId)) {
                content = cfgFile.getData();
            } else {
                ConfigLogger.Logd("ConfigContainer", "get content from cdn:" + "cfgName:"
                        + cfgFile.getName() + ";" + "refer:" + cfgReferId);
                content = CdnResourceUtil.syncCdnResource(cfgReferId, "SyncReferFromCdn");
                // 如果从cdn下载错误则不解析后面的部分
                if (content == null) {
                	ConfigReceiptSender.doReceipt(cfgFile, "CDN_FILE_DOWNLOAD_FAILED");
                    return result;
                }
            }

            // process cfg file status.
            if (ConfigParser.isDefaultDecryptionNeeded(cfgFile.getStatus())) {
                ConfigLogger.Logd("ConfigContainer", "invoke security to decryption");
                // TODO:解密
            }

            // A null map means the content could not be parsed into key details.
            Map<String, ConfigKeyDetail> kvDetailMap = ConfigParser.getConfigKeyValueDetailByJson(content);
            if (kvDetailMap == null) {
            	ConfigReceiptSender.doReceipt(cfgFile, "CDN_FILE_PARSE_FAILED");
            	return result;
            }
            
            // The receipt with a null error is sent only once parsing has succeeded.
            tconfig.setKcfgWithTimerMap(kvDetailMap);
            
            // doing receipt when parse config successfully
            ConfigReceiptSender.doReceipt(cfgFile, null);

            result = tconfig;
        } catch (Exception e) {
            ConfigLogger.Loge(LOG_MODULE, "getConfigByConfigFile failed," + e.getMessage() + ","
                    + "cfgName:" + cfgFile.getName() + ",");
        }
        return result;
    }

    private static final String LOG_MODULE = "ConfigContainer";
}
