package com.alibaba.tcms.vconn;

/**
 * Told whether TCMSService's channel came up (or failed) for this client.
 */
public interface ChannelConnectionListener {

	void channelConnectSuccess();

	void channelConnectFails();
}
