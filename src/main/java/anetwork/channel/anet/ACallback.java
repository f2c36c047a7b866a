/*
 * Receives the native SPDY session and stream callbacks for one request and turns them into
 * statistics, listener events and subclass hooks. start() stores a token that each stream callback
 * must match and arms a 20-second check. retry() and redirect() clear that token, so callbacks
 * from the abandoned stream are dropped until start() runs again. Failures are sorted into finish,
 * retry or degrade: degrade hands the request to the listener's fallback, retry resets per-stream
 * state, and finish emits a single finish event through finishRequest. Once the finished flag is
 * set, by finishRequest or by an accepted degrade, later callbacks skip their request handling.
 */
package anetwork.channel.anet;

import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.entity.RequestEntity;
import anetwork.channel.http.ConnectionHelper;
import anetwork.channel.http.NetworkStatusHelper;
import anetwork.channel.port.PortManager;
import anetwork.channel.ssl.constant.SslMode;
import anetwork.channel.statist.ConnectionCallback;
import anetwork.channel.statist.ResponseStatistics;
import anetwork.channel.degrade.spdy.DegradableNetwork;
import anetwork.channel.scheduler.ScheduledTask;
import anetwork.channel.scheduler.TaskScheduler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import mtopsdk.common.ut.analytics.UtAnalytics;
import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;

import org.android.spdy.SpdySession;
import org.android.spdy.SpdyStatusCode;
import org.android.spdy.Spdycb;
import org.android.spdy.SuperviseConnectInfo;
import org.android.spdy.SuperviseData;

public abstract class ACallback implements ICertificationValidate, ISessionCallback, Spdycb{
    private static final String TAG = "ANet.ACallback";

    protected SpdySession session;
    protected RequestEntity request;
    protected ConnectionCallback statistic;
    protected ResponseStatistics listener;
    protected long streamId                    = 0;
    /**
     * Starts at -1 and is replaced by the parsed body length on each non-redirect response;
     * reset() sets it to 0.
     */
    protected int contentLength                = -1;
    private boolean gzipEncoded                = false;
    /**
     * Counts chunks handed to the listener, starting at 1; a gzip body is delivered once, so it
     * only reaches 1 for that stream.
     */
    private int chunkIndex;
    /**
     * Created lazily on the first gzip chunk and holds the compressed bytes until the final chunk
     * arrives.
     */
    private ByteArrayOutputStream tmpStream;
    /**
     * Guards the check-and-set of finished in finishRequest, so at most one finish event is
     * produced.
     */
    protected Object finishLock  = new Object();
    /**
     * When true, stream callbacks skip their request handling. finishRequest sets it, and so do an
     * accepted degrade and the HTTP redirect fallback.
     */
    private volatile Boolean finished   = false;
    /**
     * -1 until a response header is parsed; failure paths store negative codes, and finishRequest
     * treats a value >= 0 as success.
     */
    protected int statusCode = -1;
    public long startReqTime = 0;
    public Object mSessionLock = new Object();
    // scheduled in start(); fires when no response arrives within 20 seconds
    public ScheduledTask mCheckTask = new ScheduledTask(new Runnable(){
        @Override
        public void run() {
            onTimeout("20S");
        }
    });


    /**
     * Token of the current stream; while it is null, matchRequestId rejects every callback.
     */
    protected Object requestId = null;


    /**
     * Connect statistics are recorded only when the native layer supplies connect info. The logged
     * time is measured from startReqTime, which start() sets.
     */
    public synchronized void spdySessionConnectCB(SpdySession cSession, SuperviseConnectInfo spdySessionInfo) {
        TBSdkLog.i(TAG, "[spdySessionConnectCB]");
        long begin = System.currentTimeMillis();
        if (spdySessionInfo != null) {
            statistic.onConnected();
            statistic.onSessionConnected(spdySessionInfo.connectTime);
        }
        if (TBSdkLog.isPrintLog()) {
            long end = System.currentTimeMillis();
            StringBuilder sb = new StringBuilder(100);
            sb.append("[spdySessionConnectCB]-time=").append(begin - startReqTime).append(";    doCallbackTime=").append(end - begin).append(";    ");

            if (spdySessionInfo != null) {
                sb.append("connect_time=").append(spdySessionInfo.connectTime).append(";");
            }
            sb.append("session=").append(cSession);
            TBSdkLog.d(TAG, sb.toString());

        }
    }

    public synchronized void spdyPingRecvCallback(SpdySession cSession, long ms, Object user) {
        TBSdkLog.d(TAG, "[spdyPingRecvCallback]");
    }

    /**
     * Commits a Page_Net_Exception event (id 65114) that carries the raw session error code, the
     * host, and the IP and port taken from the request.
     */
    private void reportSessionError(int code, String host, String ip, String port){
        final Map<String,String> args = anetwork.channel.statist.StatisticsHelper.getArgsMap("spdy session failed error.", null, request);
        args.put("ip", ip);
        args.put("port", port);
        UtAnalytics.commit("Page_Net_Exception", 65114, code, "nw", host, args);
    }

    /**
     * Session failures carry no token check. The session is dropped locally and from SessionCache
     * even when the request is already finished, so no later request reuses it. The retry and
     * degrade decision only runs while the request is unfinished.
     */
    public synchronized void spdySessionFailedError(SpdySession cSession, final int error, Object user) {
        TBSdkLog.d(TAG, "[spdySessionFailedError] ERROR:" + error);
        clearSession();
        mCheckTask.cancel();

        SessionCache.clearSession(cSession);

        reportSessionError(error, request.getHost(), request.getHostIp(), request.getPort());

        if (this.finished == false) {
            statistic.onSessionClosed("" + error);
            // -11 is the default failure status; it is replaced below only for -2035 and -2005,
            // and only when neither retry nor degrade happens.
            statusCode = -11;

            // With no network, retry and degrade are skipped and the request fails at once.
            if (NetworkStatusHelper.getStatus() == NetworkStatusHelper.NetworkStatus.NO) {
                onSessionFailed(error);
                finishRequest(statusCode);
            }
            else {
                ErrorType errorType = parseSessionErrorType(error);
                request.writeBackStaticsState(statistic.getStatisticData());
                // && binds tighter than ||, so this reads degrade || (retry && !allowRetry), and
                // the listener must also accept the degrade. Example: error -2001 with
                // currentRetryTimes 1 parses as degrade. If the listener accepts, the request is
                // marked finished. If it refuses and retry is allowed, retry() runs. Otherwise the
                // request finishes with -11.
                if ((errorType == ErrorType.degrade || errorType == ErrorType.retry && !request.isAllowRetry()) && listener.onDegrade(error, request.getHost(), request.getHostIp(), request.getIntPort())) {
                    this.finished = true;
                    statistic.onDegrade();
                }
                else {
                    if ((errorType == ErrorType.degrade || errorType == ErrorType.retry) && request.isAllowRetry()) {
                        retry();
                    }
                    else {
                        onSessionFailed(error);

                        if (error == -2035) {
                            statusCode = -13;
                        }
                        else if (error == -2005) {
                            statusCode = -5;
                        }

                        finishRequest(statusCode);
                    }
                }
            }

        }
    }

    @Override
    public void onSessionCallback(ASessionCallbackParam pram) {
        TBSdkLog.d(TAG, "[onSessionCallback]");
        if (pram != null) {
            if (pram.methodId == ASessionCallbackParam.MethodID.SPDYPINGRECVCALLBACK) {
                spdyPingRecvCallback(pram.session, pram.pingId, pram.user);
            }
            else if (pram.methodId == ASessionCallbackParam.MethodID.SPDYSESSIONCONNECTCB) {
                spdySessionConnectCB(pram.session, pram.connectInfo);
            }
            else if (pram.methodId == ASessionCallbackParam.MethodID.SPDYSESSIONFAILEDERROR) {
                spdySessionFailedError(pram.session, pram.errorCode, pram.user);
            }
        }
    }


    @Override
    public synchronized void spdyDataSendCallback(SpdySession cSession, boolean bFinish, long streamId, int bytesSent, Object obj) {
        if (matchRequestId(obj)) {
            if (!finished) {
                statistic.onPosted();
            }
        }
    }

    @Override
    public synchronized void spdyOnStreamResponse(SpdySession cSession, long streamId, Map<String, List<String>> headers, Object obj) {
        TBSdkLog.i(TAG, "spdyOnStreamResponse headers：" + headers);
        boolean bInterrupt = true;
        if (matchRequestId(obj)) {
            // Any response for the current token, redirects included, stops the 20-second check.
            mCheckTask.cancel();
            if (!this.finished) {
                this.statusCode = ResponseHelper.parseStatusCode(headers);

                URL redirectUrl = ResponseHelper.tryGetRedirectLocation(this.request, this.statusCode, headers);
                if (redirectUrl != null) {
                    String redirectScheme = redirectUrl.getProtocol();
                    boolean equalsSchemeFlag = redirectScheme.equalsIgnoreCase(request.getOrigUrl().getProtocol());
                    boolean spdyDegradeFlag = DegradableNetwork.isSpdyNeedDegrade(redirectUrl, StringUtils.isHttpsUrl("" + request.getOrigUrl()));
                    // The request is pointed at the redirect target before either path is chosen,
                    // so the SPDY retry and the HTTP fallback both use the new URL.
                    this.request.updateRequest(redirectUrl);

                    // The redirect stays on SPDY only when the scheme is unchanged and the target
                    // needs no degrade; redirect() clears the token, so the rest of this stream is
                    // ignored. Otherwise, for example after an https to http change, the request
                    // is marked finished and handed to listener.onDegradeRedirect.
                    if (!spdyDegradeFlag && equalsSchemeFlag) {
                        redirect();
                    }
                    else {
                        this.finished = true;
                        request.increaseRedirectTime();
                        request.writeBackStaticsState(statistic.getStatisticData());
                        listener.onDegradeRedirect();
                        TBSdkLog.i(TAG, "使用http协议跳转:" + request.getCurrentRedirectTimes());
                    }
                }
                else {
                    bInterrupt = false;
                }
                // Only a non-redirect response stores length, encoding and stream id, and saves
                // cookies. It then reports the status to statistics, the listener and the
                // subclass, in that order.
                if (!bInterrupt) {
                    this.contentLength = ResponseHelper.parseBodyLength(headers);
                    this.gzipEncoded = ResponseHelper.parseContentEncoding(headers);
                    this.streamId = streamId;
                    ConnectionHelper.storeCookies(this.request.getOrigUrl() + "", headers);
                    statistic.onResponseCode(this.statusCode, headers);
                    listener.onResponseCode(this.statusCode, headers);
                    onResponseCode(this.statusCode, headers);
                }
            }
        }
    }

    @Override
    public synchronized void spdyDataChunkRecvCB(SpdySession cSession, boolean bFin, long streamId, byte[] buffer, int bufferLen, Object obj) {
        if (TBSdkLog.isPrintLog()) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("[spdyDataChunkRecvCB] : streamId=").append(streamId).append(";len=").append(bufferLen).append(";fin=").append(bFin).append(";bGzip=").append(this.gzipEncoded).append(";index=").append(chunkIndex).append(";").append(
                    System.getProperty("line.separator"));
            if (buffer != null) {
                stringBuilder.append("data=").append(new String(buffer));
            }
            else {
                stringBuilder.append("data=null");
            }
            TBSdkLog.i(TAG, stringBuilder.toString());
        }

        if (matchRequestId(obj)) {
            if (!this.finished) {

                // The first-data statistic fires once. For gzip, chunkIndex stays 0 until the end,
                // so the tmpStream null check keeps later compressed chunks from firing it again.
                if (chunkIndex == 0 && tmpStream == null) {
                    statistic.onDataFirstReceived();
                }
                // Gzip bodies are buffered whole and decompressed at bFin, then delivered as chunk
                // 1; earlier chunks reach no listener.
                if (this.gzipEncoded) {
                    if (tmpStream == null) {
                        tmpStream = new ByteArrayOutputStream();
                    }
                    try {
                        tmpStream.write(buffer);
                    }
                    catch (IOException e) {
                        TBSdkLog.w(TAG, "tmpStream.write(out) error.", e);
                    }
                    catch (Throwable throwable) {
                        TBSdkLog.w(TAG, "tmpStream.write(out) error.", throwable);
                    }

                    if (bFin) {
                        byte[] gzip;
                        try {
                            tmpStream.flush();
                            gzip = tmpStream.toByteArray();
                            buffer = ResponseHelper.unGZip(gzip);

                            if (TBSdkLog.isPrintLog()) {
                                TBSdkLog.d(TAG, "before:gzip:" + (gzip == null ? "" : new String(gzip)));
                                TBSdkLog.d(TAG, "after:gzip:" + (buffer == null ? "" : new String(buffer)));
                            }
                        }
                        catch (IOException e) {
                            TBSdkLog.w(TAG, "tmpStream.flush() error.", e);
                        }
                        catch (Throwable throwable) {
                            TBSdkLog.w(TAG, "tmpStream.flush() error.", throwable);
                        }
                        finally {
                            // The buffer is closed and dropped whether or not decompression
                            // succeeded.
                            closeTmpStream();
                        }

                        // bufferLen becomes the decompressed length. If unGZip threw or returned
                        // null, it keeps the last chunk's length.
                        if (buffer != null) {
                            bufferLen = buffer.length;
                        }
                        this.chunkIndex++;
                        this.listener.onDataReceiveSize(this.chunkIndex, bufferLen, this.contentLength, buffer);
                        onDataReceiveSize(this.chunkIndex, bufferLen, this.contentLength, buffer);
                    }
                }
                else {
                    // Plain bodies go to the listener chunk by chunk, with a 1-based index.
                    this.chunkIndex++;
                    this.listener.onDataReceiveSize(this.chunkIndex, bufferLen, this.contentLength, buffer);
                    onDataReceiveSize(this.chunkIndex, bufferLen, this.contentLength, buffer);
                }
            }
        }
    }

    /**
     * Once tmpStream is null, later calls do nothing, so finishRequest and onTimeout can both call
     * it.
     */
    private void closeTmpStream() {
        if (tmpStream != null) {
            try {
                tmpStream.close();
            }
            catch (Throwable throwable) {
                TBSdkLog.w(TAG, "tmpStream.close() error.", throwable);
            }
            tmpStream = null;
        }
    }


    @Override
    public synchronized void spdyDataRecvCallback(SpdySession cSession, boolean bFinish, long streamId, int bytesReceived, Object obj) {
        if (matchRequestId(obj)) {
            if (!this.finished) {
                TBSdkLog.i(TAG, "[spdyDataRecvCallback] fin:" + bFinish);
                if (bFinish) {
                    statistic.onDataFinished(this.contentLength);
                    onDataFinished();
                }
            }
        }
    }


    @Override
    public synchronized void spdyStreamCloseCallback(SpdySession cSession, long streamId, SpdyStatusCode errorCode, Object obj, SuperviseData superviseData) {
        TBSdkLog.d(TAG, "[spdyStreamCloseCallback]: streamId=" + streamId + ";session=" + cSession + ";bFinish:" + this.finished + ";spdystatus:" + errorCode);

        // Supervise data is recorded before the token check, so closes of stale streams still feed
        // statistics.
        statistic.onStaticsDataReceived(superviseData);
        if (matchRequestId(obj)) {
            mCheckTask.cancel();
            if (!this.finished) {
                statistic.onStreamClosed(errorCode);
                ErrorType errorType = parseStreamErrorType(errorCode);
                request.writeBackStaticsState(statistic.getStatisticData());
                // Same decision shape as session failures, but -9 is the code offered to the
                // listener's degrade.
                if ((errorType == ErrorType.degrade || errorType == ErrorType.retry && !request.isAllowRetry()) && this.listener.onDegrade(-9, request.getHost(), request.getHostIp(), request.getIntPort())) {
                    TBSdkLog.i(TAG, "(要降级的||不能重试的)&&能降成功的，降级");
                    this.finished = true;
                    statistic.onDegrade();
                }
                else {
                    if ((errorType == ErrorType.degrade || errorType == ErrorType.retry) && request.isAllowRetry()) {
                        TBSdkLog.i(TAG, "(降级不成功||需要重试的)&&没超过重试次数，重试");
                        retry();
                    }
                    else {
                        TBSdkLog.i(TAG, "其他，发送结束消息");
                        // A cancel maps to -5 and any other non-OK code to -9. SPDY_OK keeps the
                        // HTTP status from the headers, or -1 if none arrived.
                        if (errorCode == SpdyStatusCode.SPDY_STREAM_REQUESTCANCELLED) {
                            statusCode = -5;
                        }
                        else if (errorCode != SpdyStatusCode.SPDY_OK) {
                            statusCode = -9;
                        }
                        onStreamCloseCallback(errorCode);
                        finishRequest(statusCode);
                        clearSession();
                    }
                }
            }

        }
    }

    /**
     * Null or unlisted codes give degrade, and SPDY_OK gives finsh. A cancel also gives finsh and
     * sets statusCode to -5. The listed transient codes give retry on the first attempt and
     * degrade once currentRetryTimes > 0.
     */
    private ErrorType parseStreamErrorType(final SpdyStatusCode errorCode){
        ErrorType ret = ErrorType.finsh;
        if (errorCode != null){
            switch (errorCode){
            case SPDY_OK:
                break;
            case SPDY_STREAM_REQUESTCANCELLED:
                this.statusCode = -5;
                break;
            case SPDY_INTERNAL_ERROR:
            case SPDY_FLOW_CONTROL_ERROR:
            case SPDY_CANCEL:
            case SPDY_FRAME_TOO_LARGE:
            case SPDY_STREAM_IN_USE:
            case SPDY_INVALID_STREAM:
            case SPDY_STREAM_ALREADY_CLOSED:
            case SPDY_REFUSED_STREAM:
            case SPDY_STREAM_TIMEOUT:
                if (this.request.getCurrentRetryTimes() > 0){
                    ret = ErrorType.degrade;
                }else{
                    ret = ErrorType.retry;
                }
                break;
            default:
                ret = ErrorType.degrade;
                break;
            }
        }else{
            ret = ErrorType.degrade;
        }
        TBSdkLog.i(TAG, "[parseSpdyStatusCode] ret:"+ret);
        return ret;
    }

    /**
     * Example: -2019 with currentRetryTimes 0 gives retry, and with 1 gives degrade. -2030 and
     * -2031 always degrade, -2005 finishes, and unlisted codes degrade.
     */
    private ErrorType parseSessionErrorType(final int errorCode){
        ErrorType ret = ErrorType.finsh;
        // error codes reported by the native spdy session
        switch (errorCode){
            case -2050:
            case -2035:
            case -2022:
            case -2021:
            case -2020:
            case -2019:
            case -2018:
            case -2017:
            case -2016:
            case -2015:
            case -2014:
            case -2013:
            case -2012:
            case -2011:
            case -2010:
            case -2004:
            case -2003:
            case -2002:
            case -2001:
                if (this.request.getCurrentRetryTimes() > 0) {
                    ret = ErrorType.degrade;
                }
                else {
                    ret = ErrorType.retry;
                }
                break;
            case -2031:
            case -2030:
                ret = ErrorType.degrade;
                break;
            case -2005:
                ret = ErrorType.finsh;
                break;
            default:
                ret = ErrorType.degrade;
                break;

        }
        return ret;
    }


    public void setSession(SpdySession session) {
        this.session = session;
    }

    public SpdySession getSession() {
        return this.session;
    }

    /**
     * Only clears per-stream state. Because setRequestId is private and only start() supplies a
     * token, no stream callback is accepted until start() is called again.
     */
    public void retry() {
        reset();
    }

    public void redirect() {
        reset();

    }

    /**
     * Finishes with the stored statusCode; does nothing if the request is already finished.
     */
    public synchronized void doFinish() {
        TBSdkLog.d(TAG, "[doFinish]");
        finishRequest(statusCode);
    }

    /**
     * Finishes with -5, but the >= 0 check in finishRequest reads the statusCode field, not this
     * argument.
     */
    protected synchronized void cancel2() {
        finishRequest(-5);
    }

    /**
     * The token must be stored before the native layer can call back. The check runs onTimeout
     * after 20000 ms unless a response, stream close, session failure or reset cancels it first.
     */
    public void start(long startReqTime, Object token) {
        this.startReqTime = startReqTime;
        setRequestId(token);
        statistic.onStarted();
        TaskScheduler.sendTaskDelayed(mCheckTask, 20000L);
    }

    /**
     * Under finishLock, an unfinished request sends one DefaultFinishEvent to statistics and then
     * the listener. finished is set afterwards either way. On success, for example statusCode 200,
     * the host's degrade cache is cleared, and the host IP and port become the default unless SSL
     * mode is 0-RTT.
     */
    private void finishRequest(int statusCode) {
        TBSdkLog.d(TAG, "[sendOnFinishCallback] bFinish:" + finished);
        closeTmpStream();

        synchronized (finishLock) {
            if (!finished) {
                DefaultFinishEvent event = new DefaultFinishEvent(statusCode, statistic.getStatisticData());
                statistic.onFinish(event);
                listener.onFinish(event);
                if (this.statusCode >= 0) {
                    DegradableNetwork.clearDegradeCache(this.request.getHost());
                    if (request.getSslMode() != SslMode.SSL_0_RTT.intValue()){
                        PortManager.setDefaultPort(request.getHostIp(), request.getIntPort());
                    }
                }
                TBSdkLog.d(TAG, "[sendOnFinishCallback] " + event);
            }
            finished = true;
        }
    }

    /**
     * Prepares for a new stream: counters and gzip state are cleared and the check is cancelled.
     * The token is nulled so old-stream callbacks fail matchRequestId.
     */
    private void reset() {
        streamId = 0;
        contentLength = 0;
        chunkIndex = 0;
        gzipEncoded = false;
        tmpStream = null;


        mCheckTask.cancel();

        setRequestId(null);
    }

    /**
     * Runs from the scheduled check or from onSubmitRequestError. With no network it finishes with
     * -10. Otherwise it offers a degrade with -10: if accepted, the request is marked finished
     * without a finish event; if refused, it finishes with -10. statistic.onDegrade is recorded in
     * both cases.
     */
    private synchronized void onTimeout(String msg) {
        TBSdkLog.d(TAG, "[onTimeOutException]");
        statistic.onTimeoutException(msg);
        closeTmpStream();
        if (this.finished == false) {
            if (NetworkStatusHelper.getStatus() == NetworkStatusHelper.NetworkStatus.NO) {
                statusCode = -10;
                doFinish();
            }
            else {
                if (!listener.onDegrade(-10, request.getHost(), request.getHostIp(), request.getIntPort())) {
                    statusCode = -10;
                    doFinish();
                }
                else {
                    this.finished = true;
                }
                statistic.onDegrade();
                TBSdkLog.i(TAG, "请求已经完成");

            }
        }
    }

    @Override
    public void spdyRequestRecvCallback(SpdySession cSession, long streamId, Object user) {

    }

    private void clearSession(){
        synchronized (mSessionLock) {
            this.session = null;
        }
    }

    /**
     * Cancels the pending check so the timeout path cannot run twice, then runs it at once.
     */
    public void onSubmitRequestError(){
        mCheckTask.cancel();
        onTimeout("submitRequestError");
    }

    synchronized private void setRequestId(Object objId){
        requestId = objId;
    }

    /**
     * Null on either side never matches, so before start() or after reset() every stream callback
     * is rejected. Tokens are compared with equals, so an equal Long matches.
     */
    private boolean matchRequestId(Object objId){
        boolean equals = false;
        synchronized (this){
            if (objId != null && requestId != null){
                if (objId.equals(requestId)) equals = true;
                else equals = false;
            }else{
                equals = false;
            }
        }
        if (!equals){
            TBSdkLog.i(TAG, "requestId not match. rId:"+objId+" requestId:"+requestId);
        }
        return equals;
    }


    /**
     * finsh ends the request, degrade hands it to the listener, and retry resets for another
     * attempt.
     */
    enum ErrorType{
        finsh,degrade,retry
    }

    public abstract void onDataFinished();

    public abstract void onDataReceiveSize(int chunkIndex, int bufferLen, int contentLength, byte[] buffer);

    public abstract void onResponseCode(int statusCode, Map<String, List<String>> headers);

    public abstract void onSessionFailed(int error);

    public abstract void onStreamCloseCallback(SpdyStatusCode errorCode);

}
