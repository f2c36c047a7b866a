package com.belnovo;

/**
 * A UDP header.
 */
public class UdpHeader {
	private int sourcePort;
	private int destPort;
	private int length;

	/** Reads the header from the first byte after the IP header. */
	public void unpackHeader(byte[] data) {
		if (data.length < 8) {
			return;
		}
		sourcePort = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
		destPort = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
		length = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
	}

	/** One line such as "5353 -> 5353 Len=40" (the payload length). */
	public String getSummary() {
		return sourcePort + " -> " + destPort + " Len=" + Math.max(0, length - 8);
	}
}
