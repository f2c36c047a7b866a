/*
 * Collects a request's StatisticData across its stages, reusing the data the request already holds
 * or starting fresh. Session and stream stages mark the connection type as SPDY, and failures are
 * logged with the request's url. On finish it computes success and elapsed time and reports the
 * data to the network quality monitor. Several stage hooks record nothing.
 */
package anetwork.channel.statist;

import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.entity.ConnTypeEnum;
import anetwork.channel.entity.RequestEntity;
import anetwork.channel.monitor.NetworkMonitorImpl;

import java.net.URL;
import java.util.List;
import java.util.Map;

import mtopsdk.common.util.TBSdkLog;

import org.android.spdy.SpdyStatusCode;
import org.android.spdy.SuperviseData;

/**
 * Follows the stages of one request and collects its StatisticData (stages it has no figure for
 * pass without a trace). On finish the data goes to the network quality monitor.
 */
public class ConnectionCallback {
    private static final String TAG = "ANet.ConnectionCallback";

    private final StatisticData data;
    private final String url;
    private long startTime = 0;

    public ConnectionCallback(RequestEntity request) {
        // Reusing the request's data keeps whatever was recorded on it before this callback
        // existed.
        StatisticData earlier = request == null ? null : request.getStatisticData();
        this.data = earlier != null ? earlier : new StatisticData();
        this.url = request == null ? null : String.valueOf(request.getOrigUrl());
    }

    public StatisticData getStatisticData() {
        return data;
    }

    public void onStarted() {
        // Only the first start counts, so calling onStarted again does not shorten the measured
        // time.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
    }

    public void onDnsed() {
    }

    public void onConnected() {
    }

    public void onSessionConnected(long connectTime) {
        data.connType = ConnTypeEnum.SPDY;
        TBSdkLog.d(TAG, "session connected in " + connectTime + " ms: " + url);
    }

    public void onSessionClosed(String error) {
        data.connType = ConnTypeEnum.SPDY;
        TBSdkLog.i(TAG, "session failed " + error + ": " + url);
    }

    public void onPosted() {
    }

    public void onResponseCode(int code, Map<String, List<String>> headers) {
    }

    public void onDataFirstReceived() {
    }

    public void onDataFinished(int size) {
        // This overwrites rather than adds, so the last reported size wins.
        data.totalSize = size;
    }

    public void onStaticsDataReceived(SuperviseData superviseData) {
        data.connType = ConnTypeEnum.SPDY;
    }

    public void onStreamClosed(SpdyStatusCode code) {
        data.connType = ConnTypeEnum.SPDY;
        TBSdkLog.d(TAG, "stream closed " + code + ": " + url);
    }

    public void onDegrade() {
        TBSdkLog.i(TAG, "degraded to http: " + url);
    }

    public void onTimeoutException(String msg) {
        TBSdkLog.w(TAG, "timeout " + msg + ": " + url);
    }

    public void onException(String msg) {
        TBSdkLog.w(TAG, "exception " + msg + ": " + url);
    }

    public void onSocketTimeout(URL timedOut) {
        TBSdkLog.w(TAG, "socket timeout: " + timedOut);
    }

    public void onConnectTimeout(URL timedOut) {
        TBSdkLog.w(TAG, "connect timeout: " + timedOut);
    }

    /**
     * A request that got a status (not one of the library's negative codes) succeeded.
     */
    public void onFinish(DefaultFinishEvent event) {
        // Negative codes mark failure. Any code from 0 up, including 4xx or 5xx, counts as
        // success.
        data.isRequestSuccess = event.getHttpCode() >= 0;
        // Without onStarted the time stays 0. Otherwise, for example, a start at 1000 ms and a
        // finish at 1350 ms give 350.
        data.oneWayTime_AEngine = startTime == 0 ? 0 : System.currentTimeMillis() - startTime;
        NetworkMonitorImpl.getInstance().report(data);
    }
}
