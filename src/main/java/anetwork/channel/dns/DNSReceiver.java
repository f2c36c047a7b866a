/*
 * Receives DNS broadcasts and, on a background AsyncTask, loads a helper class by name and calls
 * its static ParserDomainIP on the intent to get a list of entries. Each entry's "name" field and
 * its "ip" field (an array of raw address byte arrays) are read reflectively. The byte arrays are
 * turned into address strings, and each name with a non-empty list is handed to
 * DnsManager.onHackHost, replacing any earlier list for that name.
 */
package anetwork.channel.dns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import mtopsdk.common.util.ReflectUtils;
import mtopsdk.common.util.TBSdkLog;

public class DNSReceiver extends BroadcastReceiver {
    private Class<?> appStateClass;

    @Override
    public void onReceive(Context context, Intent intent) {
        TBSdkLog.i("ANet.DNSReceiver", "intent:" + intent);
        // Moves the reflection and address conversion off the main thread, so onReceive returns at
        // once.
        new ParseTask(context, intent).execute(new Object());
    }

    private void handleIntent(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        try {
            // The class is looked up again on each intent. If it cannot be loaded, the failure is
            // printed and appStateClass is never set, so nothing is registered.
            appStateClass = Class.forName("com.taobao.securityjni.bcast.AppStateManager");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Only this one action string is processed; any other action is dropped.
        if (null != appStateClass && action.equals("setaobao.bbox.DNS")) {
            Object value =
                    ReflectUtils.invokeStaticMethod(appStateClass.getName(), "ParserDomainIP",
                            new Class[] {
                                Intent.class
                            }, intent);
            // The parser's result must be a List, otherwise the intent is ignored.
            if (value == null || !(value instanceof List))
                return;
            ArrayList<Object> ret = (ArrayList<Object>) value;
            TBSdkLog.i("ANet.DNSReceiver", "ret :" + value.toString());
            for (int i = 0; i < ret.size(); i++) {
                Object dd1 = ret.get(i);
                if (dd1 == null)
                    continue;
                // The name field is read reflectively and concatenated into a String.
                String d = "" + ReflectUtils.getField(dd1, "name");
                Object ips = ReflectUtils.getField(dd1, "ip");
                ArrayList<String> iplist = null;
                // 解析ip, 直接通过库里的byte[]转字符串
                String lastIp = null;
                // Each inner byte array is one address; InetAddress.getByAddress accepts 4 bytes
                // for IPv4 and 16 bytes for IPv6.
                if (ips != null && ips instanceof byte[][]) {
                    byte[][] ipAddrs = (byte[][]) ips;
                    if (d != null && ipAddrs != null) {
                        int s = ipAddrs.length;
                        iplist = new ArrayList<String>();
                        for (int k = 0; k < s; k++) {
                            byte[] ipAddr = ipAddrs[k];
                            if (ipAddr != null) {
                                lastIp = toIpString(ipAddr, d);
                                iplist.add(lastIp);
                                TBSdkLog.i("TAG", "ip str:" + lastIp);
                            }
                        }
                    }
                }
                // Entries whose list ends up empty are skipped, leaving any previous mapping for
                // that name in place.
                if (d != null && iplist != null && iplist.size() > 0) {
                    DnsManager.onHackHost(d, iplist);
                }
            }
        }
    }

    /**
     * On a length other than 4 or 16, getByAddress throws UnknownHostException, which is logged,
     * and the method returns null.
     */
    private String toIpString(byte[] ipAddr, String l) {
        String retStr = null;
        if (ipAddr != null && l != null) {
            InetAddress inetAddress = null;
            try {
                inetAddress = InetAddress.getByAddress(ipAddr);
                retStr = inetAddress.getHostAddress();
            } catch (UnknownHostException e) {
                TBSdkLog.e("ANet.DNSReceiver", "convert byte[] ip to Str error.", e);
            }
        }
        return retStr;
    }

    /**
     * Holds the context and intent so doInBackground can pass them to handleIntent.
     */
    class ParseTask extends AsyncTask {
        private Context context;

        private Intent intent;

        public ParseTask(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        @Override
        protected Object doInBackground(Object... params) {
            handleIntent(context, intent);
            return null;
        }
    }
}
