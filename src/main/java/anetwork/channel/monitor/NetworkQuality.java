/*
 * Running counters of request outcomes for one connection protocol, updated one StatisticData at a
 * time. Each update counts a call and then either a success or a failure. Successful calls also
 * update the fastest and slowest one-way time and a running average of totalSize. The fields are
 * public and updates are not synchronized.
 */
package anetwork.channel.monitor;

import anetwork.channel.entity.ConnTypeEnum;
import anetwork.channel.statist.StatisticData;

import mtopsdk.common.util.TBSdkLog;

public class NetworkQuality {
    public long mCallTime;
    public long mSuccessTime;
    public long mFailedTime;
    /**
     * Starts at Long.MAX_VALUE and mLongestTime at 0, so the first successful sample sets both of
     * them.
     */
    public long mShortestTime = Long.MAX_VALUE;
    public long mLongestTime = 0;
    public long mAverageSpeed;
    ConnTypeEnum connType;

    public NetworkQuality(ConnTypeEnum connType) {
        this.connType = connType;
    }

    public void update(StatisticData statisticData) {

        mCallTime++;
        if (statisticData.isRequestSuccess) {
            mSuccessTime++;
            long rspTime = statisticData.oneWayTime_AEngine;
            if (mShortestTime > rspTime) {
                mShortestTime = rspTime;
            }
            if (mLongestTime < rspTime) {
                mLongestTime = rspTime;
            }
            // Incremental mean with integer division: old average 100, second success with
            // totalSize 300 gives (100*1 + 300)/2 = 200. The success counter was already
            // incremented above, so it is never zero here.
            mAverageSpeed = (mAverageSpeed * (mSuccessTime - 1) + (statisticData.totalSize / 1)) / mSuccessTime;
        } else {
            mFailedTime++;
        }
        TBSdkLog.d("ANet.NetworkQuality", this + "");
    }

    @Override
    public String toString() {

        return "协议 :" + connType + "  调用数  :" + mCallTime + "  成功数  :" + mSuccessTime + "  失败数  :" + mFailedTime + "  最短时间="
            + mShortestTime + "  最长时间  :" + mLongestTime + "  平均速度:" + mAverageSpeed;
    }
}
