/*
 * Receives pushed messages and connection status changes, once registered through
 * TCMPush.setListener.
 */
package com.alibaba.tcms.service;

public interface ITCMPushListener {
	 public void onPushData(long messageID, String msgType, String msgData, boolean isSystemMsg);
	 public void onStatus(int status, String msg);
}
