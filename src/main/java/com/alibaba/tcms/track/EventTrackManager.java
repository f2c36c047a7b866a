package com.alibaba.tcms.track;

import android.content.Context;

/**
 * The push service's event tracking: on between init and uninit (TCMSService's lifetime); events
 * committed at other times are dropped.
 */
public class EventTrackManager {
    private static final EventTrack eventTrack = new EventTrack();

    public static void init(Context context) {
        eventTrack.setEnabled(true);
    }

    public static void uninit() {
        eventTrack.setEnabled(false);
    }

    public static EventTrack getEventTrack() {
        return eventTrack;
    }
}
