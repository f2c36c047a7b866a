/*
 * MTOP callback for a config token request. On API success it converts the response to
 * ConfigMtopResponse, parses its data string into a CfgToken, and passes the token and the group
 * names to ConfigContainer. When group names were given, it then starts a default
 * ConfigGroupSyncer sync with that token, the sync mode and the config group. On API failure it
 * passes a null token for the same groups. Any exception in the success path is logged and
 * swallowed.
 */
package com.taobao.wswitch.config.sync;

import com.taobao.wswitch.constants.ConfigConstants;
import com.taobao.wswitch.container.ConfigContainer;
import com.taobao.wswitch.model.CfgToken;
import com.taobao.wswitch.model.ConfigMtopResponse;
import com.taobao.wswitch.util.ConfigLogger;
import com.taobao.wswitch.util.ConfigParser;
import mtopsdk.common.util.StringUtils;

import java.util.Map;

import mtopsdk.mtop.common.DefaultMtopCallback;
import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.domain.BaseOutDo;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.util.MtopConvert;

/**
 * 配置中心获取令牌通信处理类
 */
class TokenRegisterRequest extends DefaultMtopCallback {
    /** 轮询模式 */
    private final int syncMode;
    /** 配置分组名 */
    private final String[] groupNames;
    /** 获取名称为configName的配置文件 */
    private String configGroup = "";

    public TokenRegisterRequest(String[] groups, int syncMode, String configGroup) {
        this.groupNames = groups;
        this.syncMode = syncMode;
        this.configGroup = configGroup;
    }

    @Override
    public void onFinished(MtopFinishEvent mtopFinishEvent, Object context) {
        super.onFinished(mtopFinishEvent, context);
        if (mtopFinishEvent == null || mtopFinishEvent.getMtopResponse() == null) {
            ConfigLogger.Loge("ConfigContainer",
                    "invalid MtopFinishEvent or MtopResponse ");
            return;
        }
        MtopResponse response = mtopFinishEvent.getMtopResponse();
        ConfigLogger.Logd("ConfigContainer",
                "ConfigTokenRequest onDataArrive");
        if (response.isApiSuccess()) {
            try {
                // A null conversion result skips both the token update and the sync.
                BaseOutDo baseOutDo = MtopConvert.mtopResponseToOutputDO(response, ConfigMtopResponse.class);
                if (baseOutDo != null) {
                    // The data is cast to String; any other type throws ClassCastException, which
                    // the catch below logs.
                    String token = (String) baseOutDo.getData();
                    CfgToken cfgToken = parseToken(token);
                    // An empty or unparsable token string leaves the container and the sync
                    // untouched, unlike the failure branch, which passes null.
                    if (cfgToken != null) {
                        ConfigContainer.getInstance().setmCfgToken(cfgToken, groupNames);
                        // 同步配置开关
                        if (groupNames != null
                                && groupNames.length > 0) {
                            // The sync runs only after the token is set in the container, and only
                            // when at least one group name exists.
                            new ConfigGroupSyncer(groupNames, cfgToken.getToken(), syncMode, configGroup)
                                    .syncByDefault();
                        }
                    }
                }
            } catch (Exception e) {
                ConfigLogger.Loge("ConfigContainer", e.getMessage());
            }
        } else {
            ConfigLogger.Logd("ConfigContainer", "config token register fail!");
            // Passing null here happens only on API failure, not when a successful response
            // carries no usable token.
            ConfigContainer.getInstance().setmCfgToken(null, groupNames);
        }
    }

    /**
     * Reads the map built by ConfigParser.string2Map: key t is the token and key l is the cache
     * time. Returns null for an empty string, an empty map or a missing t. For example, with t
     * present and l of 600 the result has cache time 600; with l absent or not a number,
     * LOCAL_TOKEN_CACHE_TIME is kept.
     */
    private CfgToken parseToken(String tokenStr) {
        if (StringUtils.isEmpty(tokenStr)) {
            return null;
        }
        // 解析token字符串
        // t=token字符串 l=缓存时间
        Map<String, String> parseMap = ConfigParser.string2Map(tokenStr);
        if (parseMap == null || parseMap.isEmpty()) {
            return null;
        }
        String token = parseMap.get("t");
        long cacheTime = ConfigConstants.LOCAL_TOKEN_CACHE_TIME;
        if (StringUtils.isEmpty(token)) {
            return null;
        } else {
            // 获取缓存时间
            String cacheTimeValue = parseMap.get("l");
            if (!StringUtils.isEmpty(cacheTimeValue)) {
                try {
                    // A non-numeric l is logged and the default cache time stays in place; the
                    // token is still returned.
                    cacheTime = Long.valueOf(cacheTimeValue);
                } catch (Exception e) {
                    ConfigLogger.Loge("ConfigContainer",
                            "cacheTimeValue to long error,detail:" + cacheTimeValue + "," + e.getMessage());
                }
            }
        }
        return new CfgToken(token, cacheTime);
    }

}
