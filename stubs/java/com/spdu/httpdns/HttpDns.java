/*
 * Stand-in for the HttpDns SDK (com.spdu.httpdns, which asks its own DNS server that can't be
 * had): it answers for the hosts it was given, resolving them through the JVM's resolver (so the
 * names in stubs/hosts work), and skips addresses reported as failing. For ports it answers the
 * standard ones: HTTP 80 and 443, and SPDY on the same ports, since the SPDY stand-in speaks
 * HTTP/1.1.
 */
package com.spdu.httpdns;

import android.content.Context;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpDns {
    private static final HttpDns instance = new HttpDns();

    private final Set<String> hosts = new HashSet<String>();
    private final Map<String, Set<String>> failedIps = new HashMap<String, Set<String>>();
    private volatile boolean stopped = false;
    private Context context;

    public static HttpDns getInstance() {
        return instance;
    }

    public void setHttpDnsContext(Context context) {
        this.context = context;
    }

    /**
     * Adds the hosts to answer for.
     */
    public synchronized void setHosts(ArrayList<String> hostList) {
        if (hostList != null) {
            hosts.addAll(hostList);
        }
    }

    /**
     * While stopped, no host gets an answer.
     */
    public void setStopHttpDns(boolean stop) {
        stopped = stop;
    }

    /**
     * Reports that ip did not work for host; later answers use another address of the host.
     */
    public synchronized void SetErrorByHost(String host, String ip) {
        Set<String> ips = failedIps.get(host);
        if (ips == null) {
            ips = new HashSet<String>();
            failedIps.put(host, ips);
        }
        ips.add(ip);
    }

    /**
     * The address and ports of host, or null when the host is not served, does not resolve, or
     * every address of it has failed.
     */
    public HttpDnsOrigin getOriginByHttpDns(String host) {
        Set<String> failed;
        synchronized (this) {
            if (stopped || host == null || !hosts.contains(host)) {
                return null;
            }
            failed = failedIps.containsKey(host) ? new HashSet<String>(failedIps.get(host)) : new HashSet<String>();
        }
        List<String> ips = new ArrayList<String>();
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                ips.add(address.getHostAddress());
            }
        } catch (UnknownHostException e) {
            return null;
        }
        for (String ip : ips) {
            if (!failed.contains(ip)) {
                return new HttpDnsOrigin(ip, 80, 443, 80, 443, 0, true);
            }
        }
        return null;
    }
}
