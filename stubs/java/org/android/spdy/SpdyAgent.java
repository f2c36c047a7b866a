/*
 * Stand-in for the SPDY SDK (org.android.spdy, native code that can't be had): the entry point
 * that opens sessions and submits requests. Sessions are pooled per scheme, host and port; the
 * network work runs on background threads.
 */
package org.android.spdy;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class SpdyAgent {
    private static final Map<SpdyVersion, SpdyAgent> agents = new HashMap<SpdyVersion, SpdyAgent>();

    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        private int count = 0;

        @Override
        public synchronized Thread newThread(Runnable r) {
            Thread t = new Thread(r, "spdy-standin-" + (count++));
            t.setDaemon(true);
            return t;
        }
    });

    private final SpdyVersion version;
    private volatile SpdySessionKind sessionKind;
    private final Map<String, SpdySession> sessions = new HashMap<String, SpdySession>();

    private SpdyAgent(SpdyVersion version, SpdySessionKind kind) {
        this.version = version;
        this.sessionKind = kind;
    }

    /**
     * One agent per protocol version; a later call updates its session kind.
     */
    public static synchronized SpdyAgent getInstance(SpdyVersion version, SpdySessionKind kind) {
        SpdyAgent agent = agents.get(version);
        if (agent == null) {
            agent = new SpdyAgent(version, kind);
            agents.put(version, agent);
        } else {
            agent.setSessionKind(kind);
        }
        return agent;
    }

    public void setSessionKind(SpdySessionKind kind) {
        this.sessionKind = kind;
    }

    /**
     * The open session to the request's endpoint, or null when there is none.
     */
    public SpdySession getSession(SpdyRequest request) {
        synchronized (sessions) {
            SpdySession session = sessions.get(request.sessionKey());
            return session != null && session.isUsable() ? session : null;
        }
    }

    /**
     * Opens a new session to the request's endpoint and sends the request on it once connected.
     * The session's events go to sessionCb, the stream's to streamCb.
     */
    public SpdySession submitRequest(SpdyRequest request, SpdyDataProvider data, Object sessionUser, Object streamUser,
                                     Spdycb streamCb, SessionCb sessionCb, Object sslContext) {
        SpdySession session = new SpdySession(this, request, sessionUser, sessionCb);
        synchronized (sessions) {
            sessions.put(request.sessionKey(), session);
        }
        session.submitRequest(request, data, streamUser, streamCb);
        session.connect(request.connectTimeout);
        return session;
    }

    void remove(SpdySession session) {
        synchronized (sessions) {
            if (sessions.get(session.key) == session) {
                sessions.remove(session.key);
            }
        }
    }
}
