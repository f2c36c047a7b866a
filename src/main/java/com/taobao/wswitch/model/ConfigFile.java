package com.taobao.wswitch.model;

/**
 * A group's file in a detail reply: the content is inline in data or on the CDN at refer.
 */
public class ConfigFile {
    private long id;
    private String name;
    private String refer;
    private long version;
    private int status;
    private long syncPeriod;
    private String data;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRefer() {
        return refer;
    }

    public long getVersion() {
        return version;
    }

    public int getStatus() {
        return status;
    }

    public long getSyncPeriod() {
        return syncPeriod;
    }

    public String getData() {
        return data;
    }
}
