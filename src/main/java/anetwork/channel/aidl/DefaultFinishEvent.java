package anetwork.channel.aidl;

import anetwork.channel.statist.StatisticData;

/**
 * Sent to listeners when a request has finished.
 */
public class DefaultFinishEvent {
    private final int httpCode;
    private final StatisticData statisticData;

    public DefaultFinishEvent(int httpCode, StatisticData statisticData) {
        this.httpCode = httpCode;
        this.statisticData = statisticData;
    }

    /**
     * The HTTP status, or a negative library code.
     */
    public int getHttpCode() {
        return httpCode;
    }

    public StatisticData getStatisticData() {
        return statisticData;
    }

    @Override
    public String toString() {
        return "DefaultFinishEvent[code=" + httpCode + ", " + statisticData + "]";
    }
}
