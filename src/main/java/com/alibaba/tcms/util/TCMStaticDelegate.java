/*
 * Static entry points for the native side: they take and release a wake lock, read the idle time,
 * and ask VConnManager to send a heartbeat or a foreground/background status. Each call looks up
 * its singleton when it runs; mApp is only stored by setApplication and is not read by these
 * methods.
 */
package com.alibaba.tcms.util;

import android.app.Application;

import com.alibaba.tcms.VConnManager;
import com.alibaba.tcms.WakeupAlarmManager;
import com.alibaba.tcms.network.NetworkManager;
import com.alibaba.tcms.utils.PushLog;

/**
 * 用于TCMS的C端用于从PUSH端获取App信息的静态代理接口
 *
 */
public final class TCMStaticDelegate {

    public static final String TAG = "TCMStaticDelegate";

    public static Application mApp;

    public static void setApplication(Application app) {
        mApp = app;
    }

    /**
     * C端用于获取锁屏唤醒锁
     */
    public static void aquireWakeLock() {
        // The manager is fetched with a null argument; when that yields null the lock step is
        // skipped, though the log line still queries NetworkManager first.
        WakeupAlarmManager mgr = WakeupAlarmManager.getInstance(null);
        PushLog.i(TAG, "aquireWakeLock, mgr=" + mgr + " apn:" + NetworkManager.getInstance().getLastCommuType().getType()
                + " type:" + NetworkManager.getInstance().getNetworkType());

        if (null != mgr) {
            mgr.acquireJNIWakeLock();
        }
    }

    /**
     * C端用于释放锁屏唤醒锁
     */
    public static void releaseWakeLock() {
        WakeupAlarmManager mgr = WakeupAlarmManager.getInstance(null);
        PushLog.i(TAG, "releaseWakeLock, mgr=" + mgr);
        if (null != mgr) {
            mgr.releaseJNIWakeLock();
        }
    }

    /**
     * C端用于获取手机静默时长
     */
    public static int getInactive() {
        return PhoneState.getInstance().getInactive();
    }

    /**
     * C端用于通知PUSH发送一个通用的心跳包
     */
    public static void sendHeartbeat() {
        VConnManager.getInstance().sendHeartbeat();
    }

    /**
     * C端用于通知TCMS切换前后台
     */
    public static void sendTcmsStatus(int status) {
        VConnManager.getInstance().sendTcmsStatus(status);
    }
}
