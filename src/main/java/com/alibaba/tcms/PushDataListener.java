package com.alibaba.tcms;

/**
 * TCMSService's view of the native channel: a pushed message for an app key, and status changes.
 */
public interface PushDataListener {

    void onPushData(long msgId, String appKey, String data, boolean isOnline);

    void onStatus(int status, String data);
}
