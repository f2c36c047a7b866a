/*
 * Tracks one request stream as a Future driven by session and stream callbacks. Every finishing
 * path (finish, session failure, stream close, cancel) marks it done and opens a one-count latch
 * that a waiting thread can block on. In this class both get methods always throw;
 * BufferedAsyncResult overrides them to wait on the latch and return a response. retry and
 * redirect resend the same request with this object as its callback, and do nothing once the task
 * is done. The data and response-code hooks are empty here so that subclasses can fill them.
 */
package anetwork.channel.anet;

import anetwork.channel.Response;
import anetwork.channel.entity.RequestEntity;
import anetwork.channel.statist.ConnectionCallback;
import anetwork.channel.statist.ResponseStatistics;
import anetwork.channel.statist.StatisticsHelper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import mtopsdk.common.ut.analytics.UtAnalytics;
import mtopsdk.common.util.TBSdkLog;

import org.android.spdy.SpdyStatusCode;

public class AsyncResult extends ACallback implements Future<Response>{

    /**
     * Counting down a latch already at zero has no effect, so several finishing paths firing for
     * the same task are harmless.
     */
    protected CountDownLatch doneLatch = new CountDownLatch(1);
    /**
     * Volatile because the callback thread writes these flags and a waiting thread reads them.
     */
    protected volatile boolean cancelled = false;
    protected volatile boolean done = false;

    public AsyncResult(RequestEntity request, ResponseStatistics responseListener,
                       ConnectionCallback connectionCallback) {
        this.request = request;
        this.statistic = connectionCallback;
        this.listener = responseListener;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        TBSdkLog.d("ANet.AsyncResult", "[cancel]");
        // A finished task cannot be cancelled and reports false.
        if(done){
            return false;
        }
        if(!done){
            super.cancel2();
            // With no stream id yet, there is no stream to reset, but the task is still marked
            // cancelled and released below.
            if(streamId == 0){
                TBSdkLog.d("ANet.AsyncResult", "还没有返回streamId,取消不了");
            }else{
                try{
                    // The session is read under mSessionLock; a null session simply skips the
                    // reset.
                    synchronized (mSessionLock){
                        if(session != null){
                            session.streamReset(streamId, SpdyStatusCode.SPDY_CANCEL);
                        }
                    }
                } catch (Throwable t){
                    TBSdkLog.w("ANet.AsyncResult", "[sydy]: mSession.streamReset() exception while do cancel.", t);
                    Map<String,String> params = StatisticsHelper.getArgsMap(
                            "[sydy]: mSession.streamReset() exception while do cancel.", t, request);
                    UtAnalytics.commit("Page_Net_Exception", 65114, 222, "rt",
                            request.getHost(), params);
                }
            }
        }
        // Reached only if the task was not already done, so cancel returns true here.
        done = true;
        cancelled = true;
        doneLatch.countDown();
        return true;
    }

    @Override
    public Response get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // No response is held at this level, so both get variants always throw.
        throw new ExecutionException("NOT SUPPORT", null);
    }

    @Override
    public Response get() throws InterruptedException, ExecutionException {
        throw new ExecutionException("NOT SUPPORT", null);
    }

    @Override
    public void doFinish() {
        // The base finishing work runs first, and waiters are released only afterwards by the
        // latch.
        super.doFinish();
        if (TBSdkLog.isPrintLog()) {
            TBSdkLog.d("ANet.AsyncResult", "doFinish-time=" + (System.currentTimeMillis() - startReqTime));
        }
        done = true;
        doneLatch.countDown();
    }


    @Override
    public void retry() {
        // Once the task is finished or cancelled it is never resent.
        if (done) {
            TBSdkLog.i("ANet.AsyncResult", "task has done,no need retry");
            return;
        }
        super.retry();
        request.increaseRetryTime();
        // The same request is resent with this object as the callback, so later callbacks reach
        // this object again.
        SpdyRequestSender.sendSocket(request, this);

        // Statistics data may be absent; the retry count is copied only when it is present.
        if (statistic.getStatisticData() != null) {
            statistic.getStatisticData().retryTime = request.getCurrentRetryTimes();
        }
        TBSdkLog.i("ANet.AsyncResult", "重试当前请求:" + request.getCurrentRetryTimes());

    }

    @Override
    public void redirect() {
        if (done) {
            TBSdkLog.i("ANet.AsyncResult", "task has done,no need redirect");
            return;
        }
        super.redirect();
        SpdyRequestSender.sendSocket(request, this);
        request.increaseRedirectTime();
        // The redirect count is read after increaseRedirectTime, so the statistics show the
        // updated count.
        if (statistic.getStatisticData() != null) {
            statistic.getStatisticData().redirectTime = request.getCurrentRedirectTimes();
        }
        TBSdkLog.i("ANet.AsyncResult", "跳转当前请求:" + request.getCurrentRedirectTimes());
    }

    /**
     * Empty hooks; BufferedAsyncResult overrides them and calls back into these.
     */
    @Override
    public void onDataReceiveSize(int i, int i1, int i2, byte[] bytes) {

    }

    @Override
    public void onDataFinished() {

    }

    @Override
    public void onResponseCode(int responseCode, Map<String, List<String>> stListMap) {

    }

    @Override
    public void onSessionFailed(int ret) {
        // The done check means only the first of session failure or stream close sets the flag and
        // releases the latch.
        if (!done) {
            done = true;
            doneLatch.countDown();
        }
    }

    @Override
    public void onStreamCloseCallback(SpdyStatusCode code) {
        if (!done) {
            done = true;
            doneLatch.countDown();
        }
    }
}
