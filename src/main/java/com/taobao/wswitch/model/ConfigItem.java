/*
 * A mutable bean for one config group's state. The public no-argument constructor and the setters
 * let JSON parsing rebuild an item from the file cache. The full constructor stamps lastUpdateTime
 * with the current time, so a freshly built item counts as just confirmed. Equality and the hash
 * use only id, version and name, so the key map, refer, status and sync period never affect set or
 * map membership.
 */
package com.taobao.wswitch.model;

import java.util.Map;

/**
 * A config group as the container keeps it, in memory and (as JSON) in the file cache: id, name,
 * version, status flags, CDN reference, sync period (ms), the time it was last confirmed and its
 * keys with their time windows. Two items are equal when id, name and version are.
 */
public class ConfigItem {
    private long id;
    private String configName;
    private Map<String, ConfigKeyDetail> kcfgWithTimerMap;
    private String refer;
    private long version;
    private int status;
    private long syncPeriod;
    private long lastUpdateTime;

    public ConfigItem() {
    }

    public ConfigItem(long id, String configName, Map<String, ConfigKeyDetail> kcfgWithTimerMap, String refer, long version,
            int status) {
        this.id = id;
        this.configName = configName;
        this.kcfgWithTimerMap = kcfgWithTimerMap;
        this.refer = refer;
        this.version = version;
        this.status = status;
        // The constructor leaves syncPeriod at 0. CacheVersionUtils.isCurVersionMiss treats a
        // lifetime of 0 or less as never due, so an item built here is not refetched until a
        // period is set.
        this.lastUpdateTime = System.currentTimeMillis();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public Map<String, ConfigKeyDetail> getKcfgWithTimerMap() {
        return kcfgWithTimerMap;
    }

    public void setKcfgWithTimerMap(Map<String, ConfigKeyDetail> kcfgWithTimerMap) {
        this.kcfgWithTimerMap = kcfgWithTimerMap;
    }

    public String getRefer() {
        return refer;
    }

    public void setRefer(String refer) {
        this.refer = refer;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getSyncPeriod() {
        return syncPeriod;
    }

    public void setSyncPeriod(long syncPeriod) {
        this.syncPeriod = syncPeriod;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ConfigItem)) {
            return false;
        }
        ConfigItem other = (ConfigItem) o;
        return id == other.id && version == other.version
                && (configName == null ? other.configName == null : configName.equals(other.configName));
    }

    @Override
    public int hashCode() {
        // This agrees with equals because every compared field feeds the hash. The long is cut to
        // int before the name's hash is mixed in: id 1 and version 2 give 33, then 33 * 31 = 1023
        // plus the name's hash.
        return (int) (id * 31 + version) * 31 + (configName == null ? 0 : configName.hashCode());
    }

    @Override
    public String toString() {
        return "ConfigItem[" + configName + ", id=" + id + ", version=" + version + ", keys=" + kcfgWithTimerMap + "]";
    }
}
