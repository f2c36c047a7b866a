/*
 * Formats timestamps and the distance between two timestamp strings.
 */
package com.alibaba.easytest.Util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * (process time interval)
 *
 */

public class TimeUtil {
	/**
	 * Uses the absolute difference, so argument order does not matter, and drops seconds: 1 day 2
	 * h 30 min 59 s gives "1天2小时30分". If either string fails to parse, the result is all zeros.
	 */
	public static String timeInterval(String t1,String t2){
		DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long mills=0;
		long times=0;
		long hours=0;
		long minutes=0;
		try {
			Date t11 = simpleDateFormat.parse(t1);
			Date t22 = simpleDateFormat.parse(t2);
			long time1 = t11.getTime();
			long time22 = t22.getTime();
			if(time1<time22){
				mills = (time22 - time1);
			}else{
				mills = (time1-time22);
			}
			
			times = mills/(24*60*60*1000);
		     hours = mills /(60*60*1000)-times*24; 
		     minutes =mills/(60*1000)- times*24*60-hours*60; 
		} catch (ParseException e) {
			e.printStackTrace();
		} 
		return times+"天"+hours+"小时"+minutes+"分";
		
	}
	
	public static String timeFormat(long time){
		// The pattern has two spaces between date and time.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
		Date date = new Date(time);
		return simpleDateFormat.format(date);
	}
}
