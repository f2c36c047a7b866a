package com.taobao.wswitch.model;

/**
 * A pushed notice of a group's new version: group, version, group id, status flags and the
 * content's CDN reference.
 */
public class XcommandInfo {
    private String g;
    private String v;
    private long i;
    private int s;
    private String r;

    public String getG() {
        return g;
    }

    public String getV() {
        return v;
    }

    public long getI() {
        return i;
    }

    public int getS() {
        return s;
    }

    public String getR() {
        return r;
    }
}
