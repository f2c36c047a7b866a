/*
 * Takes session-level spdy callbacks (ping received, connected, failed) and fans each one out to
 * every stream on that session whose callback implements ISessionCallback. Each event is packed
 * into an ASessionCallbackParam tagged with a method id. A failure closes the session before the
 * streams are notified. A session close does not reach the streams; it only clears the session
 * from SessionCache when connect info is present.
 */
package anetwork.channel.anet;

import mtopsdk.common.util.TBSdkLog;

import org.android.spdy.SessionCb;
import org.android.spdy.SpdySession;
import org.android.spdy.SpdyStreamContext;
import org.android.spdy.Spdycb;
import org.android.spdy.SuperviseConnectInfo;

public class SessionCallbackDispatcher implements SessionCb {

    @Override
    public void spdyPingRecvCallback(SpdySession spdySession, long accsConnCutoffTime, Object reserve, int errorId) {
        if(TBSdkLog.isPrintLog()){
            TBSdkLog.i("Anet.ASessionCallbackDispatcher", "[spdyPingRecvCallback]" + spdySession);
        }
        ASessionCallbackParam param = new ASessionCallbackParam();
        param.session = spdySession;
        // The ping callback's second argument is stored as the ping id.
        param.pingId = accsConnCutoffTime;
        param.user = reserve;
        param.methodId = ASessionCallbackParam.MethodID.SPDYPINGRECVCALLBACK;
        dispatchCallback(spdySession, param);
    }

    @Override
    public void spdySessionConnectCB(SpdySession spdySession, SuperviseConnectInfo superviseConnectInfo) {
        if(TBSdkLog.isPrintLog()){
            TBSdkLog.i("Anet.ASessionCallbackDispatcher", "[spdySessionConnectCB]" + spdySession);
        }
        ASessionCallbackParam param = new ASessionCallbackParam();
        param.session = spdySession;
        param.connectInfo = superviseConnectInfo;
        param.methodId = ASessionCallbackParam.MethodID.SPDYSESSIONCONNECTCB;
        dispatchCallback(spdySession, param);
    }

    @Override
    public void spdySessionFailedError(SpdySession spdySession, int errorId, Object o1) {
        TBSdkLog.i("Anet.ASessionCallbackDispatcher", "[spdySessionFailedError]");
        ASessionCallbackParam param = new ASessionCallbackParam();
        param.session = spdySession;
        param.errorCode = errorId;
        param.methodId = ASessionCallbackParam.MethodID.SPDYSESSIONFAILEDERROR;
        dispatchCallback(spdySession, param);
    }

    private void dispatchCallback(SpdySession session, ASessionCallbackParam param) {
        if (session == null || param == null) {
            TBSdkLog.w("Anet.ASessionCallbackDispatcher", "[dispatcherCallBack] session is null.");
            return;
        }

        // The stream list is read before a failed session is closed below, so streams present at
        // failure time are still notified.
        SpdyStreamContext[] cbs = session.getAllStreamCb();
        TBSdkLog.i("Anet.ASessionCallbackDispatcher", new StringBuilder("[dispatcherCallBack] cb_size=")
                .append(cbs==null ? 0 : cbs.length).toString());

        if (ASessionCallbackParam.MethodID.SPDYSESSIONFAILEDERROR == param.methodId) {
            try {
                // A close error is logged and dispatch continues, so the streams still learn of
                // the failure.
                session.close();
            } catch (Throwable t) {
                TBSdkLog.w("Anet.ASessionCallbackDispatcher", "session colse() error", t);
            }
        }

        if(cbs != null){
            for(SpdyStreamContext ctx : cbs){
                Spdycb callBack = ctx.callBack;
                // Stream callbacks that do not implement ISessionCallback are skipped.
                if(callBack != null && callBack instanceof ISessionCallback){
                    ((ISessionCallback)callBack).onSessionCallback(param);
                }
            }
        }else{
            TBSdkLog.i("Anet.ASessionCallbackDispatcher", "cbs:" + cbs);
        }

    }

    @Override
    public void spdySessionCloseCallback(SpdySession session, Object o, SuperviseConnectInfo superviseConnectInfo) {
        if(TBSdkLog.isPrintLog()){
            TBSdkLog.i("Anet.ASessionCallbackDispatcher", "[spdySessionCloseCallback]" + session);
        }
        // The session is removed from SessionCache only when connect info is present.
        // Without it the session stays registered.
        if (superviseConnectInfo != null) {
            SessionCache.clearSession(session);
        }
    }

}
