package com.belnovo;

/**
 * IPv4 protocol numbers in order (ordinal() is the number in the IP header: TCP 6, UDP 17), and
 * HTTP for TCP packets that carry HTTP.
 */
public enum Ip4Type {
	HOPOPT, ICMP, IGMP, GGP, IPV4, ST, TCP, CBT, EGP, IGP, BBN_RCC_MON, NVP_II, PUP, ARGUS, EMCON,
	XNET, CHAOS, UDP, HTTP
}
