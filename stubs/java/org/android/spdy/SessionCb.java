/*
 * Stand-in for the SPDY SDK (org.android.spdy, native code that can't be had): the per-session
 * callback.
 */
package org.android.spdy;

public interface SessionCb {

    void spdyPingRecvCallback(SpdySession session, long pingId, Object user, int error);

    void spdySessionConnectCB(SpdySession session, SuperviseConnectInfo info);

    void spdySessionFailedError(SpdySession session, int error, Object user);

    void spdySessionCloseCallback(SpdySession session, Object user, SuperviseConnectInfo info);
}
