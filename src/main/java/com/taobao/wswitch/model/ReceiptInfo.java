package com.taobao.wswitch.model;

/**
 * A receipt for a group's version: group, version, time (ms), group id and error code (null for
 * success).
 */
public class ReceiptInfo {
    private String g;
    private Long v;
    private long t;
    private Long i;
    private String e;

    ReceiptInfo() {
    }

    public ReceiptInfo(String g, Long v, long t, Long i, String e) {
        this.g = g;
        this.v = v;
        this.t = t;
        this.i = i;
        this.e = e;
    }

    public String getG() {
        return g;
    }

    public Long getV() {
        return v;
    }

    public long getT() {
        return t;
    }

    public Long getI() {
        return i;
    }

    public String getE() {
        return e;
    }
}
