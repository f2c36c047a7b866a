/*
 * Java side of a native push client: the push operations are native methods. One shared instance
 * is built when the class loads; its constructor calls init and its finalizer calls uninit. The
 * TCM_STATUS constants name the connection states.
 */
package com.alibaba.tcms.service;

import java.util.Map;

public class TCMPush {
    
	private static final String TAG = "TCMPush";
	
	public static final int TCM_STATUS_OFFLINE = 0x00;
    public static final int TCM_STATUS_ONLINE  = 0x01;
    public static final int TCM_STATUS_LOGINING  = 0x02;
    public static final int TCM_STATUS_FORCEDISCONNECT = 0x03;
    
    public native void init();
    
    public native void uninit();
    
    public native void setListener(ITCMPushListener listener);
    
    public native void start(String appID, String appSecret, String host, String pushPwd, String hostName);
    
    public native void stop();
    
    public native int auth(Map<String, String> sParamsMap, String pkgName, String pushSign, String host);
    
    public native void setHeartbeatInterval(String name, int anInterval, boolean bForceClient);
    
    public native int getHeartbeatInterval();

	public native int unregClientId(String clientId);
	
    public native int  getClientId(String appID, String appSecret, StringBuffer sbClientId);
    
    public native int register(Map<String, String> paramsMap, StringBuffer sbClientId, StringBuffer sbErrDesc);
    
    public native int bindAlias(String alias, String host);
    
    public native int unbindAlias(String alias, String host);
    
    public native int setTag(String tag, String host);
    
    public native int unsetTag(String tag, String host);
    
    public native int getStatus();
    
    public native int enableMsgPush(String host, int deviceToken);
    
    public native void sendHeartbeat();

    public native int getHeartRemainTime();
    
    public native int report(String appID, int pushSentCount, String msgIDs);
    
    public native static void setDebug(int dbgLv);

    public native long getServerTime();
    
    public native void startMonitor(String path);
    
    public native void stopMonitor();
    
    @SuppressWarnings("unused")
    private int nTCMPush = 0;
    
    public TCMPush ()
    {
        // Calling init from the constructor means native setup happens before any other call on
        // the instance.
        init();
    }
    
    /**
     * Built eagerly during class initialization, so getInstance always returns the same, already
     * initialized object.
     */
    private static TCMPush sPush = new TCMPush();
    public static TCMPush getInstance()
    {
        return sPush;
    }
    
    /**
     * GC决定回收时的系统调用
     */
    @Override
    protected void finalize ()
    {
        // Runs at most once, when the collector reclaims an instance. The static sPush stays
        // reachable while the class is loaded, so its uninit does not run through this path.
        uninit();
    }
}
