package anetwork.channel.anet;

import org.android.spdy.SpdySession;
import org.android.spdy.SuperviseConnectInfo;

/**
 * One session event as SessionCallbackDispatcher hands it to the streams of the session.
 */
public class ASessionCallbackParam {
    public MethodID methodId;
    public SpdySession session;
    public long pingId;
    public SuperviseConnectInfo connectInfo;
    public int errorCode;
    public Object user;

    public enum MethodID {
        SPDYPINGRECVCALLBACK, SPDYSESSIONCONNECTCB, SPDYSESSIONFAILEDERROR
    }
}
