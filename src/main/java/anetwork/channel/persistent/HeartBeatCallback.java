/*
 * Keeps a persistent SPDY stream alive with a repeating ping task and reacts when the stream dies.
 * A scheduled task calls checkOnce every interval; it pings the session while the app is in the
 * foreground, and resets the stream once no ping reply has arrived for more than two intervals. A
 * ping reply records lastPingTime and resets the request's retry count. Session failure, stream
 * close and retry all cancel the heartbeat and call PersistentEngine.onFailed, which schedules a
 * reconnect. onRequest restarts a cancelled heartbeat when a new request uses the session.
 */
package anetwork.channel.persistent;

import anetwork.channel.anet.AsyncResult;
import anetwork.channel.entity.RequestEntity;
import anetwork.channel.scheduler.ScheduledTask;
import anetwork.channel.scheduler.TaskScheduler;
import anetwork.channel.statist.ConnectionCallback;
import anetwork.channel.statist.ResponseStatistics;

import mtopsdk.common.util.TBSdkLog;

import org.android.spdy.SpdySession;
import org.android.spdy.SpdyStatusCode;

public class HeartBeatCallback extends AsyncResult {
    private ScheduledTask heartBeatTask;
    /**
     * Default period of 90000 ms. A positive heart interval on the request overrides it on the
     * task.
     */
    private static int heartBeatInterval = 90 * 1000;
    /**
     * Time of the last ping reply, or of the last start. checkOnce compares against it to detect a
     * dead stream.
     */
    private long lastPingTime;

    public HeartBeatCallback(RequestEntity config, ResponseStatistics statistics, ConnectionCallback callback) {
        super(config, statistics, callback);
        // Created here but not scheduled: the owner must call startHeartBeat after the stream is
        // sent.
        heartBeatTask = closeTmpStream();
    }

    @Override
    public void onSessionFailed(int errorCode) {
        TBSdkLog.i("ANet.PersistentResult", "[onSessionFailed] errCode:" + errorCode);
        stopHeartBeat();
        PersistentEngine.onFailed(request.getHost(), request.getPort());
        // The heartbeat is stopped and a reconnect is scheduled before the base failure handling
        // runs.
        super.onSessionFailed(errorCode);
    }

    @Override
    public void retry() {
        // 停止heartbeat
        stopHeartBeat();
        // Does not call the base retry. Recovery is left to the engine's delayed reconnect
        // instead.
        PersistentEngine.onFailed(request.getHost(), request.getPort());
    }

    @Override
    public void onStreamCloseCallback(SpdyStatusCode statusCode) {
        TBSdkLog.i("ANet.PersistentResult", "[onStreamCloseCallback] statusCode:" + statusCode);
        super.onStreamCloseCallback(statusCode);
        stopHeartBeat();
        PersistentEngine.onFailed(request.getHost(), request.getPort());
    }

    @Override
    public void spdyPingRecvCallback(SpdySession s, long unique_id, Object userData) {
        TBSdkLog.i("ANet.PersistentResult", "[heartBeat ping callback]session:" + s + " unique_id:"  + unique_id);

        // Proves the stream is alive, which keeps checkOnce from treating it as dead.
        lastPingTime = System.currentTimeMillis();
        // Resets the retry count, so a healthy stream restores the full number of reconnect
        // attempts allowed by the engine.
        request.resetRetryTime();
        mCheckTask.cancel();
    }

    // 持续连接发心跳
    public synchronized void onRequest() {
        // Only a cancelled heartbeat is replaced. A running one is left alone, and in the
        // background it stays stopped, to be restarted by a later foreground request.
        if (heartBeatTask.isCancel) {
            if (!mtopsdk.xstate.UserStateHelper.isAppBackground()) {
                heartBeatTask = closeTmpStream();
                startHeartBeat();
            } else {
                TBSdkLog.i("ANet.PersistentResult", "app is background");
            }
        }
    }


    public void startHeartBeat() {
        if (request.getHeartInterval() > 0) {
            heartBeatTask.repeatInterval = request.getHeartInterval();
        }
        // Reset before scheduling so the first check does not measure from an old ping and reset a
        // freshly opened stream.
        lastPingTime = System.currentTimeMillis();
        TaskScheduler.sendTask(heartBeatTask);
    }

    public void stopHeartBeat() {
        TBSdkLog.i("ANet.PersistentResult", "[stopHeartBeat]");
        synchronized (heartBeatTask) {
            heartBeatTask.cancel();
        }
    }

    /**
     * Each heartbeat tick. Going to the background cancels the repeating task rather than pinging,
     * and onRequest restarts it later.
     */
    public void checkOnce() {
        if (mtopsdk.xstate.UserStateHelper.isAppBackground()) {
            TBSdkLog.i("ANet.PersistentResult", "app is background");
            stopHeartBeat();
        } else {
            TBSdkLog.i("ANet.PersistentResult", "app is foreground");
            if (request.getHeartInterval() > 0) {
                heartBeatTask.repeatInterval = request.getHeartInterval();
            }
            // With the default 90000 ms interval, more than 180000 ms without a ping reply counts
            // as a dead stream.
            if ((System.currentTimeMillis() - lastPingTime) > 2 * heartBeatTask.repeatInterval) {
                TBSdkLog.i("ANet.PersistentResult", "心跳callback很久没回来");
                stopHeartBeat();
                synchronized (mSessionLock) {
                    if (session != null) {
                        try {
                            // Cancelling the stream is expected to end in the stream-close
                            // callback, which schedules the reconnect.
                            session.streamReset(streamId, SpdyStatusCode.SPDY_CANCEL);
                        } catch (Throwable e) {
                            TBSdkLog.e("ANet.PersistentResult", "mSession.streamReset() error", e);
                        }

                    }
                }

            } else {
                synchronized (mSessionLock) {
                    if (session != null) {
                        TBSdkLog.i("ANet.PersistentResult", "[heartBeat] task.repeatInterval:" + heartBeatTask.repeatInterval + " " + session);
                        try {
                            session.submitPing();
                        } catch (Exception e) {
                            TBSdkLog.e("ANet.PersistentResult", "submitPing() error", e);
                        }
                    }
                }
            }
        }
    }


    // returns the running heartbeat task, or a new repeating one if none is active
    private synchronized ScheduledTask closeTmpStream() {
        if (heartBeatTask != null && !heartBeatTask.isCancel) {
            return heartBeatTask;
        } else {
            return new ScheduledTask(new Runnable() {

                @Override
                public void run() {
                    checkOnce();
                }
            }, true, heartBeatInterval);
        }
    }


}
