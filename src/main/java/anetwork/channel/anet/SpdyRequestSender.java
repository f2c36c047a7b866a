/*
 * Submits a RequestEntity over SPDY through a shared SpdyAgent per protocol major version and SSL
 * mode, created lazily under a read-write lock. send() first ensures a persistent main stream
 * exists for the host while the app is in the foreground, then delegates to sendSocket().
 * sendSocket() builds the SpdyRequest, starts the callback with a time-based token, and submits on
 * an existing session or through the agent. upNetWorkType() keeps a static session kind, which new
 * agents are created with and existing agents receive.
 */
package anetwork.channel.anet;

import anetwork.channel.entity.RequestEntity;
import anetwork.channel.http.NetworkStatusHelper;
import anetwork.channel.persistent.PersistentEngine;

import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import mtopsdk.common.ut.analytics.UtAnalytics;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.xstate.UserStateHelper;

import org.android.spdy.RequestPriority;
import org.android.spdy.SpdyAgent;
import org.android.spdy.SpdyDataProvider;
import org.android.spdy.SpdyRequest;
import org.android.spdy.SpdySession;
import org.android.spdy.SpdySessionKind;
import org.android.spdy.SpdyVersion;


public class SpdyRequestSender {
    /**
     * Keyed by major version followed by SSL mode; reads and writes go through rwLock.
     */
    private static Map<String, SpdyAgent> agents = new HashMap<String, SpdyAgent>();

    /**
     * NONE_SESSION until upNetWorkType assigns a kind.
     */
    private static SpdySessionKind sessionKind = SpdySessionKind.NONE_SESSION;

    private static ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private static Lock readLock = rwLock.readLock();
    private static Lock writeLock = rwLock.writeLock();

    public static AsyncResult send(RequestEntity request, AsyncResult callback) {

        // In the background the main stream check is skipped, but the request is still sent.
        if (!UserStateHelper.isAppBackground()) {
            if (PersistentEngine.getMainStreamSession(request.getOrigUrl().getHost()) == null) {
                PersistentEngine.createMainStream(request.getOrigUrl().getHost());
            }
            else {
                TBSdkLog.i("ANet.AEngine", "main stream has created");
            }
        }
        else {
            TBSdkLog.i("ANet.AEngine", "app is background");
        }

        return sendSocket(request, callback);
    }

    public static AsyncResult sendSocket(RequestEntity request,
                                         AsyncResult callbackWarpper) {
        SpdyAgent agent = getOrCreateAgent(request);

        // The millisecond timestamp serves both as the start time and, boxed as a Long, as the
        // token that callbacks are matched against by equals.
        long requestID = System.currentTimeMillis();
        Long token = requestID;

        String method = normalizeMethod(request.getMethod());
        URL ipUrl = request.getIpUrl();
        // Without a resolved IP URL the request goes to the original URL.
        if (ipUrl == null) {
            ipUrl = request.getOrigUrl();
        }
        SpdyRequest spdyRequest = new SpdyRequest(ipUrl,
                ipUrl.getHost(),
                ipUrl.getPort(),
                method,
                RequestPriority.DEFAULT_PRIORITY,
                false,
                request.getReadTimeout(),
                request.getConnectTimeout(),
                2);

        spdyRequest.addHeaders(HeaderUtil.toMap(request
                .getHeaders()));
        byte[] body = request.getRequestBody();
        SpdyDataProvider spdyData = new SpdyDataProvider(body);
        SpdySession session = null;

        try {
            session = agent.getSession(spdyRequest);
            // start() runs before submission, so the token is set and the 20-second check is armed
            // before any callback for this request can be matched.
            callbackWarpper.start(requestID, token);
            if (session != null) {
                session.submitRequest(spdyRequest, spdyData, token, callbackWarpper);
            }
            else {
                // With no reusable session, the agent creates one. SessionCallbackDispatcher
                // receives its session events, and the SSL context is built with this callback.
                session = agent.submitRequest(spdyRequest,
                        spdyData,
                        null,
                        token,
                        callbackWarpper,
                        new SessionCallbackDispatcher(),
                        request.getSslContext(callbackWarpper));
            }

        }
        catch (Throwable e) {
            // Any throw lands here, including the one from a null agent. The error is reported as
            // code 221, and onSubmitRequestError runs the timeout handling immediately.
            TBSdkLog.w("ANet.AEngine", "SpdyEngine.submitRequest() error ", e);
            final Map<String, String> args = anetwork.channel.statist.StatisticsHelper
                    .getArgsMap("SpdyEngine.submitRequest() error.", e, request);
            UtAnalytics.commit("Page_Net_Exception", 65114, 221, "rt", request.getHost(), args);

            callbackWarpper.onSubmitRequestError();
        }


        // The session is stored on the callback even when it is null, and is cached by host only
        // when the SSL mode is 0.
        callbackWarpper.setSession(session);
        if (request.getSslMode() == 0)
        	SessionCache.putSession(request.getHost(), session);

        SpdySession masterStreamSession = PersistentEngine.getMainStreamSession(request.getOrigUrl().getHost());

        // The host's main stream session, if any, is told about each request.
        if (masterStreamSession != null) {
            PersistentEngine.onRequest(masterStreamSession);
        }

        // Builds a debug dump of the request; any failure while building it is ignored.
        if (TBSdkLog.isPrintLog()) {
            try {
                StringBuilder sbHeader = new StringBuilder();
                sbHeader.append("**************SPDY-START*******************").append(
                        "\n");
                sbHeader.append("REQUEST_URL:" + ipUrl).append("\n");
                sbHeader.append(
                        "REQUEST_CONNECTTIMEOUT:" + request.getConnectTimeout()).append(
                        "\n");

                sbHeader.append("REQUEST_READTIMEOUT:" + request.getReadTimeout())
                        .append("\n");

                sbHeader.append("REQUEST_METHOD:" + method).append("\n");
                sbHeader.append(
                        "REQUEST_HEADER:" + HeaderUtil.toMap(request.getHeaders())).append(
                        "\n");
                sbHeader.append("REQUEST_BODY:" + (body == null ? "" : new String(body)))
                        .append("\n");
                sbHeader.append("REQUEST_SSLMODE:" + request.getSslMode()).append(
                        "\n");
                sbHeader.append(
                        "[send socket] FINISH THREAD NAME: " + Thread.currentThread().getName() + " session :" + session).append("\n");
                sbHeader.append("****************SPDY-END*****************");

                TBSdkLog.i("ANet.AEngine", sbHeader.toString());
            }
            catch (Throwable e) {
            }
        }

        return callbackWarpper;
    }

    /**
     * Statuses not listed, Wi-Fi among them, leave the previous kind in place. A read lock is
     * enough because only the map is read; the agents themselves are updated.
     */
    public static void upNetWorkType(NetworkStatusHelper.NetworkStatus networkStatus) {

        switch (networkStatus) {
            case NONE:
            case NO:
                sessionKind = SpdySessionKind.NONE_SESSION;
                break;
            case GPRS:
            case CDMA:
            case EDGE:
                sessionKind = SpdySessionKind.TWO_G_SESSION;
                break;
            case G3:
            case G4:
                sessionKind = SpdySessionKind.THREE_G_SESSION;
                break;
            default:
                break;
        }

        readLock.lock();
        try {
            Collection<SpdyAgent> spdyAgents = agents.values();
            for (SpdyAgent agent : spdyAgents) {
                agent.setSessionKind(sessionKind);
            }
        }
        finally {
            readLock.unlock();
        }


    }

    /**
     * Example: major version 3 and SSL mode 0 give key "30". After the read-locked lookup, the key
     * is checked again under the write lock, since another thread may have added it. If
     * getInstance throws, null is returned and nothing is cached, so the next call tries again.
     */
    private static SpdyAgent getOrCreateAgent(RequestEntity request) {
        int version = request.getProtocolVersion().getMajor();
        String key = String.valueOf(version) + request.getSslMode();

        SpdyAgent agent = null;
        readLock.lock();
        try {
            if (agents.containsKey(key)) {
                agent = agents.get(key);
            }
        }
        finally {

            readLock.unlock();
        }

        if (agent == null) {
            writeLock.lock();
            agent = agents.get(key);
            if (agent == null) {
                try {
                    agent = SpdyAgent.getInstance(toSpdyVersion(version), sessionKind);
                    agents.put(key, agent);
                }
                catch (Throwable e) {
                    TBSdkLog.w("ANet.AEngine", "new agent failed", e);
                }
                finally {
                    writeLock.unlock();
                }
            }
            else {
                writeLock.unlock();
            }
        }
        return agent;
    }

    /**
     * Major version 2 maps to SPDY2; any other value maps to SPDY3.
     */
    private static SpdyVersion toSpdyVersion(int version) {
        return version == 2 ? SpdyVersion.SPDY2 : SpdyVersion.SPDY3;
    }

    /**
     * Only POST is kept, case-insensitively. Anything else, null included, becomes GET, while the
     * body is still attached by sendSocket.
     */
    private static String normalizeMethod(String method) {
        if ("POST".equalsIgnoreCase(method)) {
            return "POST";
        }
        return "GET";
    }

}
