package com.belnovo;

/**
 * The fields of an IPv4 header that the analysis uses.
 */
public class Ipv4Header {
	private int ihl;
	private int totalLength;
	private byte protocol;

	/** Reads the header from its first byte (version and header length) on. */
	public void unpackHeader(byte[] data) {
		ihl = (data[0] & 0x0F) * 4;
		totalLength = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
		protocol = data[9];
	}

	/** Header length in bytes. */
	public int getIhl() {
		return ihl;
	}

	/** Length of the whole IP packet (header and payload) in bytes. */
	public int getTotalLength() {
		return totalLength;
	}

	/** The protocol number (6 TCP, 17 UDP). */
	public byte getProtocol() {
		return protocol;
	}
}
