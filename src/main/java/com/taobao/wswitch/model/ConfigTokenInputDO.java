/*
 * The token call's request object: API_NAME and VERSION name the gateway call, and appVersion is
 * the one field sent.
 */
package com.taobao.wswitch.model;

import mtopsdk.mtop.domain.IMTOPDataObject;

/**
 * Asks the gateway for a config token.
 */
public class ConfigTokenInputDO implements IMTOPDataObject {
    public static final String API_NAME = "mtop.wswitch.config.token";
    public static final String VERSION = "1.0";

    private String appVersion;

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
