/*
 * Stand-in for the SPDY SDK (org.android.spdy, native code that can't be had): the per-stream
 * callback.
 */
package org.android.spdy;

import java.util.List;
import java.util.Map;

public interface Spdycb {

    void spdyDataSendCallback(SpdySession session, boolean finished, long streamId, int bytesSent, Object user);

    /** Response headers; the status is under ":status". */
    void spdyOnStreamResponse(SpdySession session, long streamId, Map<String, List<String>> headers, Object user);

    void spdyDataChunkRecvCB(SpdySession session, boolean finished, long streamId, byte[] data, int length, Object user);

    void spdyDataRecvCallback(SpdySession session, boolean finished, long streamId, int bytesReceived, Object user);

    void spdyStreamCloseCallback(SpdySession session, long streamId, SpdyStatusCode code, Object user, SuperviseData data);

    void spdyRequestRecvCallback(SpdySession session, long streamId, Object user);
}
