/*
 * Every public commit overload funnels into commit. Ordinary events use level 1 and may carry an
 * app key and a type, and low events use level 2 with neither. Nothing is built unless
 * EventTrackManager has switched tracking on. The detail JSON takes the device id and network from
 * SdkBaseInfoHelper at the moment of the commit. The text is then handed to BaseTrack together
 * with the event id, which is not repeated inside the JSON.
 */
package com.alibaba.tcms.track;

import com.alibaba.tcms.network.CommuType;
import com.alibaba.wxlib.track.BaseTrack;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.Properties;

/**
 * Records push events (id, page, three arguments, properties, whether to report, app key, and
 * the device id and network of the moment) as JSON lines in the track log. Low events are the
 * SDK's own measurements.
 */
public class EventTrack {
    private static final int LEVEL_EVENT = 1;
    private static final int LEVEL_LOW = 2;

    /**
     * This is set through EventTrackManager and read by whichever thread commits, so it is
     * volatile to make the switch seen at once.
     */
    private volatile boolean enabled;

    EventTrack() {
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void commitEvent(String eventId, String page, String arg1, String arg2, String arg3,
            Properties properties, boolean report, String appKey) {
        commit(LEVEL_EVENT, null, eventId, page, arg1, arg2, arg3, properties, null, report, appKey);
    }

    public void commitEvent(int type, String eventId, String page, String arg1, String arg2, String arg3,
            Properties properties, boolean report, String appKey) {
        commit(LEVEL_EVENT, type, eventId, page, arg1, arg2, arg3, properties, null, report, appKey);
    }

    public void commitLowEvent(String eventId, String page, String arg1, String arg2, String arg3,
            Properties properties, boolean report) {
        commit(LEVEL_LOW, null, eventId, page, arg1, arg2, arg3, properties, null, report, null);
    }

    public void commitLowEvent(String eventId, String page, String arg1, String arg2, String arg3,
            Properties properties, String stack, boolean report) {
        commit(LEVEL_LOW, null, eventId, page, arg1, arg2, arg3, properties, stack, report, null);
    }

    private void commit(int level, Integer type, String eventId, String page, String arg1, String arg2,
            String arg3, Properties properties, String stack, boolean report, String appKey) {
        if (!enabled) {
            return;
        }
        JSONObject event = new JSONObject();
        try {
            // org.json's put with a null value removes the key, so a missing type, page, argument,
            // stack, app key, device id or network is simply absent from the detail.
            event.put("type", type);
            event.put("page", page);
            event.put("arg1", arg1);
            event.put("arg2", arg2);
            event.put("arg3", arg3);
            if (properties != null) {
                JSONObject props = new JSONObject();
                // Keys and values are turned to text with String.valueOf, so a property of 5 is
                // stored as "5".
                for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                    props.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
                event.put("properties", props);
            }
            event.put("stack", stack);
            event.put("report", report);
            event.put("appKey", appKey);
            event.put("deviceId", SdkBaseInfoHelper.getInstance().getDeviceId());
            CommuType network = SdkBaseInfoHelper.getInstance().getNetwork();
            // This stores the type name, for example "wifi" for COMMU_WIFI, and leaves the key out
            // when no network has been set.
            event.put("network", network == null ? null : network.getType());
        } catch (JSONException e) {
            // keys are fixed and values are text, so put does not fail
        }
        // The level, not the type, is what BaseTrack writes into the log line.
        BaseTrack.getInstance().commitLowEvent(eventId, level, event.toString());
    }
}
