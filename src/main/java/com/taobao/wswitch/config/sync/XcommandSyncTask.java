/*
 * Background task that applies a list of pushed config commands. For each command it downloads the
 * resource from the CDN, parses it into key details, and merges them into that group's ConfigItem
 * unless the cached item is already at that version. Commands that are applied, or that fail to
 * download or parse, get a receipt through ConfigReceiptSender. Updated items are collected, then
 * set in ConfigContainer and saved to disk in one batch. Finally each command's group/version key
 * is removed from ConfigRequestQueue, including commands that were skipped.
 */
package com.taobao.wswitch.config.sync;

import android.os.AsyncTask;

import com.taobao.wswitch.container.ConfigContainer;
import com.taobao.wswitch.model.ConfigItem;
import com.taobao.wswitch.model.ConfigKeyDetail;
import com.taobao.wswitch.model.XcommandInfo;
import com.taobao.wswitch.util.CdnResourceUtil;
import com.taobao.wswitch.util.ConfigLogger;
import com.taobao.wswitch.util.ConfigParser;
import com.taobao.wswitch.util.ConfigRequestQueue;
import mtopsdk.common.util.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class XcommandSyncTask extends AsyncTask<Object, Object, Object> {

    private final List<XcommandInfo> xcommands;

    public XcommandSyncTask(List<XcommandInfo> xcommands) {
        this.xcommands = xcommands;
    }

    @Override
    protected Object doInBackground(Object... arg0) {
        if (xcommands != null && !xcommands.isEmpty()) {
            // Keyed by ConfigParser.getConfigNameKey, so a later command for the same group
            // replaces an earlier one in this batch.
            Map<String, ConfigItem> configs = new ConcurrentHashMap<>();
            for (XcommandInfo xcommand : xcommands) {

                int status = xcommand.getS();
                String uri = xcommand.getR();

                // Null means the download failed. An empty string, which CdnResourceUtil returns
                // for an empty or over-long body, skips the command without any receipt.
                String strCdn = CdnResourceUtil.syncCdnResource(uri, "SyncXcommandFromCdn");

                if (strCdn == null) {
                    ConfigReceiptSender.doReceipt(xcommand, "CDN_FILE_DOWNLOAD_FAILED");
                    continue;
                } else if (!StringUtils.isEmpty(strCdn)) {
                    // 如果获取json文件是加密的
                    if (ConfigParser.isDefaultDecryptionNeeded(status)) {
                        ConfigLogger.Logd("ConfigContainer", "invoke security to decryption");
                    }
                    Map<String, ConfigKeyDetail> dataMap = ConfigParser.getConfigKeyValueDetailByJson(strCdn);
                    // A null map is reported as a parse failure and the cached item is left
                    // unchanged.
                    if (dataMap == null) {
                        ConfigLogger.Loge("ConfigContainer", "content map is empty!groupName:"
                                + xcommand.getG() + ",version:" + xcommand.getV() + ",uri:"
                                + uri);
                        ConfigReceiptSender.doReceipt(xcommand, "CDN_FILE_PARSE_FAILED");
                        continue;
                    }

                    // 存入configmap,集中开关存入缓存
                    ConfigItem temp = ConfigContainer.getInstance().getValidConfigByGroupName(xcommand.getG());
                    // With no valid cached item, a new one is created for the group, so the
                    // version check below is skipped.
                    if (temp == null) {
                        temp = new ConfigItem();
                        temp.setConfigName(xcommand.getG());
                    } else if ((xcommand.getI() == 0 || xcommand.getI() == temp.getId()) && temp.getVersion() >= Long.valueOf(xcommand.getV())) {
                        continue;
                    }
                    // The success receipt, with a null status, is sent only for commands that pass
                    // the version check, before the item is updated.
                    ConfigReceiptSender.doReceipt(xcommand, null);
                    temp.setKcfgWithTimerMap(dataMap);
                    temp.setLastUpdateTime(System.currentTimeMillis());
                    temp.setVersion(Long.valueOf(xcommand.getV()));
                    temp.setStatus(xcommand.getS());
                    temp.setId(xcommand.getI());
                    // The key is built with a null group; an empty key drops this update from the
                    // batch.
                    String key = ConfigParser.getConfigNameKey(null, temp.getConfigName());
                    if (!StringUtils.isEmpty(key)) {
                        configs.put(key, temp);
                    }
                }
            }
            // Container and disk are touched once, and only when at least one item changed.
            if (!configs.isEmpty()) {
                ConfigContainer.getInstance().setConfigs(configs);
                ConfigContainer.getInstance().saveConfigs2disk(configs);
            }
            // 释放队列
            releaseRequests();
        }
        return null;
    }

    /**
     * Dequeues with a null group, whatever each command's outcome, so enqueueIfAbsent can accept
     * the same group and version again without waiting out its 10 s window.
     */
    private void releaseRequests() {
        if (xcommands == null || xcommands.size() <= 0) {
            return;
        }
        for (XcommandInfo xcommand : xcommands) {
            ConfigRequestQueue.dequeue(null, xcommand.getG(), xcommand.getV());
        }
    }
}
