package com.taobao.wswitch.model;

import mtopsdk.mtop.domain.IMTOPDataObject;

/**
 * Tells the gateway a group's version arrived: group, version, token, group id and error code
 * (null for success).
 */
public class ConfigReceiptInputDO implements IMTOPDataObject {
    public static final String API_NAME = "mtop.wswitch.config.receipt";
    public static final String VERSION = "1.0";

    private String g;
    private String v;
    private String token;
    private String i;
    private String e;

    public ConfigReceiptInputDO(String g, String v, String token, String i, String e) {
        this.g = g;
        this.v = v;
        this.token = token;
        this.i = i;
        this.e = e;
    }
}
