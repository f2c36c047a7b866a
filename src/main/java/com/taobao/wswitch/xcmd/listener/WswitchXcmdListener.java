package com.taobao.wswitch.xcmd.listener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.wswitch.config.sync.XcommandSyncTask;
import com.taobao.wswitch.container.ConfigContainer;
import com.taobao.wswitch.model.XcommandInfo;
import com.taobao.wswitch.util.ConfigLogger;
import com.taobao.wswitch.util.ConfigParser;
import com.taobao.wswitch.util.ConfigRequestQueue;

import java.util.ArrayList;
import java.util.List;

import mtopsdk.common.util.StringUtils;
import mtopsdk.mtop.xcommand.NewXcmdListener;

/**
 * Takes the config centre's pushed commands (member "wswitch" of the command: a list of {g, v, i,
 * s, r}) and syncs each group the app uses whose pushed id or version is newer than the one held
 * and that is not already being fetched.
 */
public class WswitchXcmdListener implements NewXcmdListener {
    private static final WswitchXcmdListener instance = new WswitchXcmdListener();

    public static WswitchXcmdListener getInstance() {
        return instance;
    }

    @Override
    public void onEvent(String command) {
        List<XcommandInfo> commands;
        try {
            JSONObject json = JSON.parseObject(command);
            commands = json == null || !json.containsKey("wswitch") ? null
                    : JSON.parseArray(JSON.toJSONString(json.get("wswitch")), XcommandInfo.class);
        } catch (Exception e) {
            ConfigLogger.Loge("ConfigContainer", "xcommand does not parse: " + command);
            return;
        }
        if (commands == null) {
            return;
        }
        ConfigContainer container = ConfigContainer.getInstance();
        List<XcommandInfo> due = new ArrayList<XcommandInfo>();
        for (XcommandInfo xcmd : commands) {
            String group = xcmd.getG();
            if (!StringUtils.isBlank(group) && container.isGroupEverRequested(group)
                    && container.isGroupCacheMiss(group, xcmd.getI(), ConfigParser.toLong(xcmd.getV(), 0L))
                    && ConfigRequestQueue.enqueueIfAbsent(null, group, xcmd.getV())) {
                due.add(xcmd);
            }
        }
        ConfigLogger.Logd("ConfigContainer", "xcommand groups to sync: " + due.size() + " of " + commands.size());
        if (!due.isEmpty()) {
            new XcommandSyncTask(due).execute();
        }
    }
}
