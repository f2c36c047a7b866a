package com.taobao.wswitch.model;

/**
 * One key's value in a config group and the time it holds for: from start to end (ms since the
 * epoch; 0 means no bound).
 */
public class ConfigKeyDetail {
    private String value;
    private long start;
    private long end;

    ConfigKeyDetail() {
    }

    public ConfigKeyDetail(String value, long start, long end) {
        this.value = value;
        this.start = start;
        this.end = end;
    }

    public String getValue() {
        return value;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public boolean isValidAt(long time) {
        return (start <= 0 || time >= start) && (end <= 0 || time < end);
    }
}
