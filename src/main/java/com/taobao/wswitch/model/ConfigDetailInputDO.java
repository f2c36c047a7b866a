package com.taobao.wswitch.model;

import mtopsdk.mtop.domain.IMTOPDataObject;

/**
 * Asks the gateway for the groups that changed: groups is the JSON list of ConfigGroup, receipt the
 * JSON list of receipts still to be delivered.
 */
public class ConfigDetailInputDO implements IMTOPDataObject {
    public static final String API_NAME = "mtop.wswitch.config.detail";
    public static final String VERSION = "1.0";

    private String groups;
    private String token;
    private String receipt;
    private String appVersion;

    public ConfigDetailInputDO(String groups, String token) {
        this.groups = groups;
        this.token = token;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
