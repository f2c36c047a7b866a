/*
 * One receiver instance is shared by the whole process. The app's PushListener is stored in a
 * volatile field, so a listener set on any thread is seen when a broadcast arrives. onReceive
 * reads the type extra and turns it into a status or message callback.
 */
package com.alibaba.tcms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds the app's PushListener and hands it TCMSService's "com.alibaba.tcms.TCMSRECEIVER"
 * broadcasts (VConnManager registers it): the sign-in status and pushed messages.
 */
public class TCMListenerManager extends BroadcastReceiver {
    private static final TCMListenerManager instance = new TCMListenerManager();

    private volatile PushListener listener;

    private TCMListenerManager() {
    }

    public static TCMListenerManager getInstance() {
        return instance;
    }

    public void setTcmListener(PushListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reads the listener once into a local, so a setTcmListener(null) call from another thread
        // cannot clear it between the null check and the callback.
        PushListener current = listener;
        if (current == null) {
            return;
        }
        // A type that matches none of the three values is dropped silently, and so is a missing
        // type (null).
        String type = intent.getStringExtra(PushConstant.XPUSH_TYPE);
        if (PushConstant.PUSH_STATUS_ENABLE_BROADCAST_ACTION.equals(type)) {
            current.onServiceStatus(true);
        } else if (PushConstant.PUSH_STATUS_DISABLE_BROADCAST_ACTION.equals(type)) {
            current.onServiceStatus(false);
        } else if (PushConstant.XPUSH_TYPE_NOTICE.equals(type)) {
            current.onMessage(intent);
        }
    }
}
