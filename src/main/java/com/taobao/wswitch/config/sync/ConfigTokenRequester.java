/*
 * Registers a config token with the server through one asynchronous POST, sending the app version
 * only when it is non-blank. The TokenRegisterRequest callback receives the default groups, retry
 * count and version. ConfigSyncCallback calls this with the incremented count when the server
 * reports the token unregistered.
 */
package com.taobao.wswitch.config.sync;

import com.taobao.wswitch.model.ConfigTokenInputDO;
import mtopsdk.common.util.StringUtils;

import mtopsdk.mtop.common.MtopNetworkProp;
import mtopsdk.mtop.domain.MethodEnum;
import mtopsdk.mtop.domain.MtopRequest;

/**
 * 用于注册token
 */
public class ConfigTokenRequester {

    public static synchronized void synConfigTokenRequest(String[] defaultGroupNames, int loopTime,
            String staffVersion) {
        ConfigTokenInputDO ctido = new ConfigTokenInputDO();

        if (!StringUtils.isBlank(staffVersion)) {
            ctido.setAppVersion(staffVersion);
        }

        MtopRequest request = mtopsdk.mtop.util.MtopConvert.inputDoToMtopRequest(ctido);

        MtopNetworkProp requestProp = new MtopNetworkProp();
        requestProp.setMethod(MethodEnum.POST);
        mtopsdk.mtop.MtopBuilder invokeBuilder = new mtopsdk.mtop.MtopBuilder(request, requestProp, null, null);

        invokeBuilder.setContext(new Object());
        // The group names and retry count are not used here; they are only passed on to the
        // callback.
        invokeBuilder.setCallback(new TokenRegisterRequest(defaultGroupNames, loopTime, staffVersion));
        invokeBuilder.asyncApiCall();
    }
}
