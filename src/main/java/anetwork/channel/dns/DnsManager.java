/*
 * Wraps an HTTP DNS client. init hands the client a context and a fixed host list once, and every
 * getDnsInfo call then asks the client for the host's origin record and copies its IP and
 * SPDY/HTTP ports into a DnsInfo. The isSupport methods use those ports to decide whether SPDY is
 * usable. Separately, a table of host-to-IP lists filled by onHackHost lets getHackUrl rewrite a
 * URL to a randomly chosen IP, and isDomainHack report whether such a list exists.
 */
package anetwork.channel.dns;

import android.content.Context;

import com.spdu.httpdns.HttpDns;
import com.spdu.httpdns.HttpDnsOrigin;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;

public class DnsManager {
    /**
     * Set only after the client accepted the context and hosts, so a failed or skipped init can be
     * retried by a later call.
     */
    private static boolean initialized = false;
    /**
     * Filled once; initHostList returns early when the list is already non-empty.
     */
    private static ArrayList<String> hostList = new ArrayList<String>();
    private static ConcurrentHashMap<String, DnsInfo> dnsInfoCache =
            new ConcurrentHashMap<String, DnsInfo>();
    /**
     * Hashtable synchronizes each get and put, so broadcast writers and request readers do not
     * corrupt the map.
     */
    private static Hashtable<String, ArrayList<String>> hackHostMap =
            new Hashtable<String, ArrayList<String>>();

    /**
     * Synchronized so two concurrent first calls cannot add the hosts twice.
     */
    private static synchronized void initHostList() {
        if (!hostList.isEmpty()) {
            return;
        }
        // domain
        hostList.add("gw.cdn-a.example");
        hostList.add("gw1.cdn-a.example");
        hostList.add("gw2.cdn-a.example");
        hostList.add("gw3.cdn-a.example");
        hostList.add("gw4.cdn-a.example");
        hostList.add("img.cdn-b.example");
        hostList.add("img01.cdn-b.example");
        hostList.add("img02.cdn-b.example");
        hostList.add("img03.cdn-b.example");
        hostList.add("img04.cdn-b.example");
        hostList.add("q.i01.wimg.shop.example");
        hostList.add("q.i02.wimg.shop.example");
        hostList.add("q.i03.wimg.shop.example");
        hostList.add("q.i04.wimg.shop.example");
        hostList.add("i.cdn-c.example");
        hostList.add("gtms01.cdn-a.example");
        hostList.add("wwc.cdn-b.example");
        hostList.add("a.cdn-d.example");
        hostList.add("hws.wapa.shop.example");
        hostList.add("hws.m.shop.example");
        hostList.add("api.m.shop.example");
        hostList.add("api.wapa.shop.example");
        hostList.add("api.waptest.shop.example");
        hostList.add("unit.api.m.shop.example");
        hostList.add("unit.api.wapa.shop.example");
        hostList.add("unit.api.waptest.shop.example");
        hostList.add("mclient.pay.example");
        hostList.add("mcgw.pay.example");
        hostList.add("h5.m.shop.example");
        hostList.add("g.cdn-d.example");
    }


    /**
     * A null context logs and returns without marking the manager initialized.
     */
    public static synchronized void init(Context context) {
        if (!initialized) {
            if (context == null) {
                TBSdkLog.w("ANet.DnsMgr", "DnsMgr init failed. Context is null.");
                return;
            }
            initHostList();
            try {
                HttpDns myHttpDns = HttpDns.getInstance();
                myHttpDns.setHttpDnsContext(context);
                myHttpDns.setHosts(hostList);
                initialized = true;
                TBSdkLog.d("ANet.DnsMgr", "HttpDns.getInstance().setHosts(hostList)");
            } catch (Throwable e) {
                initialized = false;
                TBSdkLog.w("ANet.DnsMgr", "init HttpDns failed.", e);
            }
        }
    }

    /**
     * Stopping only passes the flag. Resuming (false) also makes sure the host list exists and
     * sends it to the client again. Errors are logged only when log printing is on.
     */
    public static void setStopHttpDns(boolean b) {
        try {
            HttpDns myHttpDns = HttpDns.getInstance();
            myHttpDns.setStopHttpDns(b);
            if (!b) {
                if (initialized == false) {
                    initHostList();
                }
                myHttpDns.setHosts(hostList);
            }
        } catch (Throwable e) {
            if (TBSdkLog.isPrintLog()) {
                TBSdkLog.e("ANet.DnsMgr", "setStopHttpDns" + b + "failed", e);
            }
        }
    }

    public static void setErrorHostIp(String host, String ip) {

        HttpDns.getInstance().SetErrorByHost(host, ip);

    }

    /**
     * True requires a DnsInfo, supportSpdy, and spdyPort above zero; any exception during lookup
     * yields false.
     */
    public static boolean isSupportSpdyHost(String host) {
        boolean ret = false;
        try {
            DnsInfo dnsInfo = getDnsInfo(host);
            if (dnsInfo != null && dnsInfo.supportSpdy && dnsInfo.spdyPort > 0) {
                ret = true;
            }
        } catch (Throwable t) {
        }
        return ret;
    }

    /**
     * Same rule as isSupportSpdyHost but using spdySslPort, and an exception here propagates to
     * the caller.
     */
    public static boolean isSupportSpdySslHost(String host) {
        boolean ret = false;
        DnsInfo dnsInfo = getDnsInfo(host);
        if (dnsInfo != null && dnsInfo.supportSpdy && dnsInfo.spdySslPort > 0) {
            ret = true;
        }
        return ret;
    }

    /**
     * A blank host returns null without querying the client.
     */
    public static DnsInfo getDnsInfo(String host) {
        DnsInfo dnsInfo = null;
        if (StringUtils.isBlank(host))
            return null;
        dnsInfo = queryDnsInfo(host);
        return dnsInfo;
    }

    private static DnsInfo queryDnsInfo(String host) {
        DnsInfo httpDnsInfo = null;
        String ip = null;
        try {
            HttpDnsOrigin httpDnsOrigin = HttpDns.getInstance().getOriginByHttpDns(host);
            if (httpDnsOrigin == null) {
                TBSdkLog.i("ANet.DnsMgr", "HttpDns return HttpDnsOrigin=null for host:" + host);
                return null;
            }
            ip = httpDnsOrigin.getOriginIP();
            // A null or empty origin IP makes the result null, so callers see the host as having
            // no DNS info.
            if (ip != null && ip.length() >= 1) {
                httpDnsInfo = new DnsInfo();
                httpDnsInfo.ip = ip;
                httpDnsInfo.host = host;
                httpDnsInfo.spdySslPort = httpDnsOrigin.getSpdySecPort();
                httpDnsInfo.spdyPort = httpDnsOrigin.getSpdyPort();
                httpDnsInfo.spdyExtPort = httpDnsOrigin.getSpdyExtPort();
                httpDnsInfo.httpPort = httpDnsOrigin.getHttpPort();
                httpDnsInfo.httpSslPort = httpDnsOrigin.getHttpSecPort();
                httpDnsInfo.supportSpdy = httpDnsOrigin.canWithSPDY();
                new TBSdkLog("ANet.DnsMgr")
                        .append("host=").append(host)
                        .append(", ip=").append(ip)
                        .append(", supportSpdy=").append(httpDnsInfo.supportSpdy)
                        .append(", spdyPort=").append(httpDnsInfo.spdyPort)
                        .append(", spdySslPort=").append(httpDnsInfo.spdySslPort)
                        .append(", spdyExtPort=").append(httpDnsInfo.spdyExtPort)
                        .append(", httpPort=").append(httpDnsInfo.httpPort)
                        .append(", httpSslPort=").append(httpDnsInfo.httpPort)
                        .append(", securityPort=").append(httpDnsInfo.httpSslPort).d();
            } else {
                TBSdkLog.i("ANet.DnsMgr", "HttpDns return ip=null for host:" + host);
            }

        } catch (Throwable e) {
            TBSdkLog.w("ANet.DnsMgr", "[getHttpDnsInfo] error.", e);
        }
        return httpDnsInfo;
    }


    /**
     * Returns null when no IPs are registered for the host. Otherwise it picks one uniformly at
     * random: with 3 IPs, nextInt(3) gives an index from 0 to 2. The protocol, port (-1 when the
     * URL has none) and file (path plus query) are kept, and the original url is returned if the
     * new URL is malformed.
     */
    public static URL getHackUrl(URL url, String host) {
        URL ret = null;
        String hackIp = null;
        ArrayList<String> iplist = hackHostMap.get(host);
        if (iplist != null && !iplist.isEmpty()) {
            int size = iplist.size();
            int idx = new Random().nextInt(size);
            hackIp = iplist.get(idx);
            TBSdkLog.d("ANet.DnsMgr", "mtop hackIp:" + hackIp);
        }
        if (hackIp != null) {
            try {
                ret =
                        new URL(url.getProtocol(), hackIp, url.getPort(),
                                url.getFile());
            } catch (MalformedURLException e) {
                // fall back to the original url
                ret = url;
                TBSdkLog.w("ANet.DnsMgr", "gen retUrl error.", e);
            }
        }
        return ret;
    }

    /**
     * True only when a non-empty IP list is registered for the host.
     */
    public static boolean isDomainHack(String host) {
        ArrayList<String> iplist = hackHostMap.get(host);
        return iplist != null && !iplist.isEmpty();
    }

    /**
     * Replaces any earlier list for the host and stores the given list object.
     */
    public static void onHackHost(String d, ArrayList<String> iplist) {
        hackHostMap.put(d, iplist);
    }

    /**
     * Port fields come from the origin record; a value of zero or below counts as not supported in
     * the isSupport checks.
     */
    public static class DnsInfo {
        public String host;
        public String ip;
        public boolean supportSpdy;
        public int spdyPort;
        public int spdySslPort;
        public int spdyExtPort;
        public int httpPort;
        public int httpSslPort;
    }

}
