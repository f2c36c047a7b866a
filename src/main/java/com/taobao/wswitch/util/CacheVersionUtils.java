package com.taobao.wswitch.util;

import com.taobao.wswitch.model.ConfigItem;

/**
 * Whether something held locally (a token, a config group) is due to be fetched again.
 */
public class CacheVersionUtils {

    /**
     * True once lifetime ms have passed since last, or when the clock is behind last; never for a
     * lifetime of 0 or less.
     */
    public static boolean isCurVersionMiss(long last, long now, long lifetime) {
        return lifetime > 0 && (now - last >= lifetime || now < last);
    }

    /**
     * A group is due once its sync period has passed since it was last confirmed.
     */
    public static boolean isCurVersionMiss(ConfigItem item) {
        return item == null || isCurVersionMiss(item.getLastUpdateTime(), System.currentTimeMillis(), item.getSyncPeriod());
    }
}
