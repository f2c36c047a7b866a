package com.belnovo;

/**
 * Receives the analysis results of TcpdumpAnalyzer: each new packet, each request that got its
 * response, and a capture that cannot be read.
 */
public interface FilterDataNotify {
	void onError();

	/** A packet, with the number of packets read so far. */
	void onNewNetPacket(NetPacketData packet, int count);

	/** An HTTP request whose response was put together (getHttpResponseNetPacketData). */
	void onUpdateNetPacket(NetPacketData packet, int count);
}
