package com.taobao.wswitch.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import mtopsdk.common.util.StringUtils;

/**
 * 请求队列 判断是否可以发起请求，并记录请求时间
 * 
 */
public class ConfigRequestQueue {

    /** 访问中等待的Key，防止多次请求 */
    private static final ConcurrentMap<String, Long> pendingKeys = new ConcurrentHashMap<String, Long>();

    /**
     * 如该key未在队列中，则放入队列中，同时判断队列中该key是否过期
     * True when this call queued the key: it was absent, or pending for more than 10 s.
     */
    public static boolean enqueueIfAbsent(String group, String groupName, String version) {
        String key = ConfigParser.getConfigKey(group, groupName, version);
        if (StringUtils.isEmpty(key)) {
            return false;
        }
        long now = System.currentTimeMillis();
        Long curValue = pendingKeys.get(key);
        if (curValue == null || (now - curValue > 10000L)) {
            // a stale entry is replaced only if no other caller replaced it first
            return curValue == null ? pendingKeys.putIfAbsent(key, now) == null : pendingKeys.replace(key, curValue, now);
        }
        return false;
    }

    /**
     * 出队列
     */
    public static void dequeue(String group, String groupName, String version) {
        String key = ConfigParser.getConfigKey(group, groupName, version);
        if (StringUtils.isEmpty(key)) {
            return;
        }
        pendingKeys.remove(key);
    }

    /**
     * 批量移除队列 释放所有groupName的group
     */
    public static void dequeue(String group, String[] groupNames, String version) {
        if (groupNames == null || groupNames.length <= 0) {
            return;
        }
        for (String groupName : groupNames) {
            dequeue(group, groupName, version);
        }
    }

}
