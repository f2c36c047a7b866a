package com.belnovo;

/**
 * A TCP header and the length of the payload behind it (from the IP header's lengths).
 */
public class TcpHeader {
	private static final String[] FLAGS = { "FIN", "SYN", "RST", "PSH", "ACK", "URG", "ECE", "CWR" };

	private int sourcePort;
	private int destPort;
	private long sequenceNumber;
	private long acknowledgmentNumber;
	private int dataOffset;
	private byte controlBits;
	private int window;
	private int payloadLength;

	/** Reads the header from the first byte after the IP header. */
	public void unpackHeader(byte[] data, Ipv4Header ipv4Header) {
		if (data.length < 20) {
			return;
		}
		sourcePort = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
		destPort = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
		sequenceNumber = readUnsignedInt(data, 4);
		acknowledgmentNumber = readUnsignedInt(data, 8);
		dataOffset = ((data[12] & 0xF0) >> 4) * 4;
		controlBits = data[13];
		window = ((data[14] & 0xFF) << 8) | (data[15] & 0xFF);
		payloadLength = Math.max(0, ipv4Header.getTotalLength() - ipv4Header.getIhl() - dataOffset);
	}

	private static long readUnsignedInt(byte[] data, int at) {
		return ((long) (data[at] & 0xFF) << 24) | ((data[at + 1] & 0xFF) << 16)
				| ((data[at + 2] & 0xFF) << 8) | (data[at + 3] & 0xFF);
	}

	/** Header length in bytes. */
	public int getDataOffset() {
		return dataOffset;
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public long getAcknowledgmentNumber() {
		return acknowledgmentNumber;
	}

	/** The flags byte: FIN 0x01, SYN 0x02, RST 0x04, PSH 0x08, ACK 0x10 ... */
	public byte getControlBits() {
		return controlBits;
	}

	public int getDestPort() {
		return destPort;
	}

	/** The sequence number the sender's next segment has: this one's plus its payload length. */
	public long getNextSeqNum() {
		return (sequenceNumber + payloadLength) & 0xFFFFFFFFL;
	}

	/** One line such as "40000 -> 80 [PSH, ACK] Seq=1 Ack=1 Win=512 Len=40". */
	public String getSummary() {
		StringBuilder flags = new StringBuilder();
		for (int i = 0; i < FLAGS.length; i++) {
			if ((controlBits & (1 << i)) != 0) {
				flags.append(flags.length() > 0 ? ", " : "").append(FLAGS[i]);
			}
		}
		return sourcePort + " -> " + destPort + " [" + flags + "] Seq=" + sequenceNumber + " Ack="
				+ acknowledgmentNumber + " Win=" + window + " Len=" + payloadLength;
	}
}
