package com.belnovo;

/**
 * Settings of the capture analysis.
 */
public class Constants {

	/** What tcpdump captures: TCP, UDP, TCP with only HTTP packets reported, or a custom command. */
	public enum PROTOCAL_TYPE {
		tcp, udp, http, custom
	}
}
