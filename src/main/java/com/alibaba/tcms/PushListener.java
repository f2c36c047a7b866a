package com.alibaba.tcms;

import android.content.Intent;

/**
 * What the app hears from the push service (through TCMListenerManager): whether the service has
 * the client signed in, and each pushed message (read it with XPushManager.getMessage and
 * getMessageId).
 */
public interface PushListener {

    void onServiceStatus(boolean online);

    void onMessage(Intent intent);
}
