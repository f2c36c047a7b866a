package com.taobao.wswitch.model;

import java.util.Map;

/**
 * A config group as readers see it: its id, version and the key/value pairs in force now. Also the
 * JSON form ConfigContainerAdapter.getConfigContent hands out.
 */
public class Config {
    private long id;
    private long version;
    private Map<String, String> data;

    Config() {
    }

    public Config(long id, long version, Map<String, String> data) {
        this.id = id;
        this.version = version;
        this.data = data;
    }

    public long getId() {
        return id;
    }

    public long getVersion() {
        return version;
    }

    public Map<String, String> getData() {
        return data;
    }

    /**
     * The value of key, or null.
     */
    public String getVal(String key) {
        return data == null || key == null ? null : data.get(key);
    }
}
