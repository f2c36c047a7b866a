package anetwork.channel.anet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.android.spdy.SpdySession;

/**
 * The SPDY sessions opened for each host.
 */
public class SessionCache {
    private static final Map<String, SpdySession> sessions = new HashMap<String, SpdySession>();

    /**
     * A null session is ignored.
     */
    public static synchronized void putSession(String host, SpdySession session) {
        if (host != null && session != null) {
            sessions.put(host, session);
        }
    }

    /**
     * Drops the session under whatever host it was kept.
     */
    public static synchronized void clearSession(SpdySession session) {
        Iterator<SpdySession> it = sessions.values().iterator();
        while (it.hasNext()) {
            if (it.next() == session) {
                it.remove();
            }
        }
    }
}
