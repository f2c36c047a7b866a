package mtopsdk.common.ut.analytics;

import com.taobao.statistic.TBS;

import java.util.Map;

/**
 * Hands the sdk's custom events to the user-track statistics SDK.
 */
public class UtAnalytics {

    /**
     * Commits one event: page, event id, three arguments and extra key=value pairs.
     */
    public static void commit(String page, int eventId, Object arg1, String arg2, String arg3, Map<String, String> args) {
        String[] kvs = new String[args == null ? 0 : args.size()];
        if (args != null) {
            int i = 0;
            for (Map.Entry<String, String> entry : args.entrySet()) {
                kvs[i++] = entry.getKey() + "=" + entry.getValue();
            }
        }
        try {
            TBS.Ext.commitEvent(page, eventId, arg1, arg2, arg3, kvs);
        } catch (Throwable t) {
            mtopsdk.common.util.TBSdkLog.w("mtopsdk.UtAnalytics", "commit " + page + " failed", t);
        }
    }
}
