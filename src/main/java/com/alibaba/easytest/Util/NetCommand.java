package com.alibaba.easytest.Util;

import com.alibaba.easytest.http.RootCommands;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/**
 * The weak-network switch, as root: packet loss with an iptables chain of its own (random drop
 * of incoming packets), bandwidth limits with tc on every network interface that is up
 * (outgoing: a token bucket, incoming: a policer). Each call first takes away what an earlier
 * call set.
 */
public class NetCommand {

	/** Results as BadNetPanel reads them. */
	private static final int SWITCH_FAILED = 0;
	private static final int SWITCH_OK = 1;
	private static final int RESTORED = 2;
	private static final int RESTORE_FAILED = 3;

	private static final String CHAIN = "easytest_badnet";

	/**
	 * @param netFlag 0 back to normal, 1 bandwidth limit, 2 loss on all packets, 3 on TCP, 4 on UDP
	 * @param lostData loss in percent
	 * @param inLimit incoming limit in KB/s
	 * @param outLimit outgoing limit in KB/s
	 * @param netValue the profile's saved "netvalue"; the commands need nothing from it
	 */
	public int netcommand(int netFlag, int lostData, int inLimit, int outLimit, int netValue) {
		if (!RootCommands.isRoot()) {
			return netFlag == 0 ? RESTORE_FAILED : SWITCH_FAILED;
		}
		List<String> interfaces = upInterfaces();
		boolean restored = RootCommands.runRootCommand(restoreScript(interfaces));
		if (netFlag == 0) {
			return restored ? RESTORED : RESTORE_FAILED;
		}
		String script;
		if (netFlag == 1) {
			if (interfaces.isEmpty()) {
				return SWITCH_FAILED;
			}
			StringBuilder sb = new StringBuilder();
			for (String dev : interfaces) {
				sb.append(sb.length() > 0 ? " && " : "");
				sb.append("tc qdisc add dev ").append(dev).append(" root tbf rate ").append(outLimit * 8)
						.append("kbit burst 16kb latency 300ms");
				sb.append(" && tc qdisc add dev ").append(dev).append(" handle ffff: ingress");
				sb.append(" && tc filter add dev ").append(dev)
						.append(" parent ffff: protocol ip prio 50 u32 match ip src 0.0.0.0/0 police rate ")
						.append(inLimit * 8).append("kbit burst 16kb drop flowid :1");
			}
			script = sb.toString();
		} else if (netFlag >= 2 && netFlag <= 4) {
			String protocol = netFlag == 3 ? " -p tcp" : netFlag == 4 ? " -p udp" : "";
			String probability = String.format(Locale.US, "%.2f", Math.max(0, Math.min(100, lostData)) / 100.0);
			script = "iptables -N " + CHAIN + " && iptables -A " + CHAIN + protocol
					+ " -m statistic --mode random --probability " + probability + " -j DROP"
					+ " && iptables -I INPUT -j " + CHAIN;
		} else {
			return SWITCH_FAILED;
		}
		return RootCommands.runRootCommand(script) ? SWITCH_OK : SWITCH_FAILED;
	}

	/**
	 * Removes this class's chain and limits (only those: other rules and the system's own qdiscs
	 * stay) and ends with a check that none is left, which gives the exit status.
	 */
	private static String restoreScript(List<String> interfaces) {
		StringBuilder sb = new StringBuilder();
		sb.append("while iptables -D INPUT -j ").append(CHAIN).append(" 2>/dev/null; do :; done; ");
		sb.append("iptables -F ").append(CHAIN).append(" 2>/dev/null; ");
		sb.append("iptables -X ").append(CHAIN).append(" 2>/dev/null; ");
		StringBuilder check = new StringBuilder("! iptables -n -L ").append(CHAIN).append(" >/dev/null 2>&1");
		for (String dev : interfaces) {
			sb.append("tc qdisc show dev ").append(dev).append(" | grep -q 'qdisc tbf' && tc qdisc del dev ")
					.append(dev).append(" root; ");
			sb.append("tc qdisc show dev ").append(dev).append(" | grep -q 'qdisc ingress' && tc qdisc del dev ")
					.append(dev).append(" ingress; ");
			check.append(" && ! tc qdisc show dev ").append(dev).append(" | grep -q -e 'qdisc tbf' -e 'qdisc ingress'");
		}
		return sb.append(check).toString();
	}

	/** Names of the interfaces that are up, except loopback. */
	private static List<String> upInterfaces() {
		List<String> names = new ArrayList<String>();
		try {
			Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
			for (NetworkInterface nif : all == null ? new ArrayList<NetworkInterface>() : Collections.list(all)) {
				if (nif.isUp() && !nif.isLoopback() && nif.getName().matches("[A-Za-z0-9_.\\-]+")) {
					names.add(nif.getName());
				}
			}
		} catch (SocketException e) {
			AppLogger.getLogger().e("network interfaces: " + e.getMessage());
		}
		return names;
	}
}
