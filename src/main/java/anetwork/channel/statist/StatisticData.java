/*
 * Mutable figures of one request. ConnectionCallback sets the type, size, success and time on it.
 * The type starts as HTTP until a SPDY stage marks it, and toString lists every field for logs.
 */
package anetwork.channel.statist;

import anetwork.channel.entity.ConnTypeEnum;

/**
 * Figures of one request.
 */
public class StatisticData {
    public ConnTypeEnum connType = ConnTypeEnum.HTTP;
    public int retryTime;
    public int redirectTime;
    public boolean isRequestSuccess;
    /** Milliseconds from start to finish. */
    public long oneWayTime_AEngine;
    /** Body bytes received. */
    public long totalSize;

    @Override
    public String toString() {
        return "StatisticData[" + connType + ", success=" + isRequestSuccess + ", time=" + oneWayTime_AEngine
                + ", size=" + totalSize + ", retry=" + retryTime + ", redirect=" + redirectTime + "]";
    }
}
