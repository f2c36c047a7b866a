package com.taobao.wswitch.model;

/**
 * The config token and how long (ms) it may be used from the time it was got.
 */
public class CfgToken {
    private String token;
    private long cacheTime;
    private long lastUpdateTime;

    CfgToken() {
    }

    public CfgToken(String token, long cacheTime) {
        this.token = token;
        this.cacheTime = cacheTime;
        this.lastUpdateTime = System.currentTimeMillis();
    }

    public String getToken() {
        return token;
    }

    public long getCacheTime() {
        return cacheTime;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    @Override
    public String toString() {
        return "CfgToken[" + token + ", cacheTime=" + cacheTime + ", lastUpdateTime=" + lastUpdateTime + "]";
    }
}
