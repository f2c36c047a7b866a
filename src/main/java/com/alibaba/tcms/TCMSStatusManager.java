package com.alibaba.tcms;

/**
 * The channel status inside TCMSService: 0 not started, 1 connecting, 2 no network, 3 connected,
 * 4 offline or sign-in failed, 5 signed in.
 */
public class TCMSStatusManager {
    private static final int STATUS_LOGINED = 5;
    private static final TCMSStatusManager instance = new TCMSStatusManager();

    private volatile int status;

    private TCMSStatusManager() {
    }

    public static TCMSStatusManager getInstance() {
        return instance;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public boolean isLogined() {
        return status == STATUS_LOGINED;
    }
}
