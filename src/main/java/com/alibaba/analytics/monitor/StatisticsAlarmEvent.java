/*
 * Uploads stored monitor events on a timer, one StatisticsAlarmEvent per event id, each a Runnable
 * that posts itself again on a shared Handler. initialize keeps the handler and event store and
 * schedules the first run for each entry in the map; setEventInterval later adds, retimes or
 * removes an entry; release cancels pending posts and clears everything. An event keeps repeating
 * only while it is still a value in alarmEvents. The other static methods dereference handler and
 * eventStore, so they depend on initialize having run.
 */
package com.alibaba.analytics.monitor;

import android.os.Handler;
import android.util.Log;

import com.alibaba.timeout.TransactionCallback;
import com.alibaba.analytics.monitor.upload.EventUploader;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class StatisticsAlarmEvent implements Runnable{

	private static Handler handler;
	private int eventId;
	private int interval = 300000;
	private static TransactionCallback eventStore;
	
	public static boolean init = false;
	
	/**
	 * Maps event id to its scheduled runner; run() checks membership here to decide whether to
	 * schedule itself again.
	 */
	private static Map<Integer, StatisticsAlarmEvent> alarmEvents = new ConcurrentHashMap<Integer, StatisticsAlarmEvent>();
	
	private StatisticsAlarmEvent(int eventId ,int interval){
		this.eventId = eventId;
		this.interval = interval;
	}
	
	/**
	 * Schedules a periodic upload for every event id, with its interval given in seconds.
	 */
	public static void initialize(TransactionCallback eventStore, Handler handler, Map<Integer,Integer> intervalMap){
		// Guarded by init, so a second call before release does nothing, even with a different
		// map.
		if(!init){
			Log.v("AppMonitor", "init StatisticsAlarmEvent");
			StatisticsAlarmEvent.handler = handler;
			StatisticsAlarmEvent.eventStore = eventStore;
			StatisticsAlarmEvent event = null;
			if(intervalMap !=null && !intervalMap.isEmpty()){
				for (Integer eventId : intervalMap.keySet()){
					Integer interval = intervalMap.get(eventId);
					if(interval != null){
						Log.v("AppMonitor", "eventId: "+eventId+" interval:"+interval);
						// Intervals arrive in seconds and are stored in ms, for example 60 gives
						// 60000; the first upload comes after one full interval, not right away.
						event = new StatisticsAlarmEvent(eventId, interval * 1000);
						alarmEvents.put(eventId, event);
						handler.postDelayed(event, event.interval);
					}
				}
			}
			init = true;
		}
	}
	
	public static void release(){
		for(StatisticsAlarmEvent event:alarmEvents.values()){
			handler.removeCallbacks(event);
		}
		init = false;
		eventStore = null;
		handler = null;
		alarmEvents.clear();
	}
	
	/**
	 * A positive interval in seconds creates or retimes the entry; zero or a negative value
	 * removes it. A retimed interval takes effect at the next reschedule, because a post that is
	 * already pending keeps its old delay.
	 */
	public static void setEventInterval(int eventId, int interval){
		synchronized (alarmEvents){
			StatisticsAlarmEvent event = alarmEvents.get(eventId);
			if(event == null){
				if(interval > 0){
					event = new StatisticsAlarmEvent(eventId, interval * 1000);
					alarmEvents.put(eventId, event);
					handler.postDelayed(event, event.interval);
				}
			}else{
				if(interval > 0){
					event.interval = interval * 1000;
				}else{
					// The pending post still runs once more; it uploads, then stops because the
					// event is no longer in the map.
					alarmEvents.remove(eventId);
				}
			}
		}
	}
	
	@Override
	public void run() {
		Log.v("AppMonitor", "statistics alarmEvent");
		uploadEvent(eventId);
		// Reschedules with the current interval, so setEventInterval changes apply from here on.
		if(alarmEvents.containsValue(this)){
			handler.postDelayed(this, interval);
		}
		
	}
	
	/**
	 * Uploads three fixed event ids once, outside the periodic schedule.
	 */
	static void uploadDefaultEvents(){
		uploadEvent(65501);
		uploadEvent(65502);
		uploadEvent(65133);
	}
	
	static void uploadEvent(int eventId){
		Map events = eventStore.getUploadEvent(eventId);
		Log.v("AppMonitor", "eventId: "+eventId+" event size:"+(events == null ? 0 : events.size()));
		// A null or empty result skips the upload; otherwise the map's values are passed on as a
		// new list.
		if (events != null && !events.isEmpty()) {
			EventUploader.uploadEvents(new ArrayList(events.values()));
		}
	}
}
