/*
 * Compares the latest performance sample against thresholds for process memory, CPU, sent traffic
 * and received traffic, and returns a code for which limit was exceeded. Thresholds come either
 * from the last row of a result list or from the application object. Every comparison goes through
 * exceeds, which parses text with changeInt.
 */
package com.alibaba.easytest.Util;

import android.content.Context;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.device.PerfMetrics;

import java.util.ArrayList;
import java.util.HashMap;

public class ResourceCompare {

	/**
	 * Returns 0 when nothing exceeds, 1 for memory, 2 for CPU, 3 for sent traffic, 4 for received
	 * traffic, and 5 when two or more exceed. For example, memory and received traffic both over
	 * gives i = 2 and thus 5. A non-null but empty result2 returns 0.
	 */
	public static int Compare(ArrayList<HashMap<String, String>> result2,
			PerfMetrics perfMetrics, Context context) {
		int abnormal = 0;
		if (result2 != null && perfMetrics != null && result2.size() > 0) {
			// 比较进程内存
			int proc1 = result2.size();
			// Only the last map in result2 supplies the thresholds.
			boolean procmem = exceeds(result2.get(proc1 - 1).get("processMem"), perfMetrics.getProcessmem());
			
			boolean proccpu = exceeds(result2.get(proc1 - 1).get("processCpu"), perfMetrics.getProcesscpu());
			
			boolean proctx = exceeds(result2.get(proc1 - 1).get("processTrafficSend"), perfMetrics.getTxincrement());
			
			boolean procrx = exceeds(result2.get(proc1 - 1).get("processTrafficReceive"), perfMetrics.getRxincrement());
			
			if (procmem || proccpu || proctx || procrx) {
				int i = 0;
				if (procmem) {
					i++;
					abnormal = 1;
				}
				if (proccpu) {
					i++;
					abnormal = 2;
				}
				if (proctx) {
					i++;
					abnormal = 3;
				}
				if (procrx) {
					i++;
					abnormal = 4;
				}
				if (i > 1) {
					abnormal = 5;
				}
			}
		} else if (result2 == null && perfMetrics != null) {
			// With no result list the thresholds are read from the application, so context must be
			// a LoginApplication or the cast throws ClassCastException.
			LoginApplication myApplication = (LoginApplication) context;
			boolean procmem = exceeds(myApplication.procmemoremote, perfMetrics.getProcessmem());
			
			boolean proccpu = exceeds(myApplication.proccpuremote, perfMetrics.getProcesscpu());
			
			boolean proctx = exceeds(myApplication.proctxremote, perfMetrics.getTxincrement());
			
			boolean procrx = exceeds(myApplication.procrxremote, perfMetrics.getRxincrement());
			
			if (procmem || proccpu || proctx || procrx) {
				int i = 0;
				if (procmem) {
					i++;
					abnormal = 1;
				}
				if (proccpu) {
					i++;
					abnormal = 2;
				}
				if (proctx) {
					i++;
					abnormal = 3;
				}
				if (procrx) {
					i++;
					abnormal = 4;
				}
				if (i > 1) {
					abnormal = 5;
				}
			}

		}
		return abnormal;

	}

	public static int Compare(PerfMetrics perfMetrics, Context context) {
		int abnormal = 0;
		if (perfMetrics != null) {
			LoginApplication myApplication = (LoginApplication) context;
			boolean procmem = exceeds(myApplication.getProcmemoremote(), perfMetrics.getProcessmem());
			
			boolean proccpu = exceeds(myApplication.getProccpuremote(), perfMetrics.getProcesscpu());
			
			boolean proctx = exceeds(myApplication.getProctxremote(), perfMetrics.getTxincrement());
			
			boolean procrx = exceeds(myApplication.getProcrxremote(), perfMetrics.getRxincrement());
			
			if (procmem || proccpu || proctx || procrx) {
				int i = 0;
				if (procmem) {
					i++;
					abnormal = 1;
				}
				if (proccpu) {
					i++;
					abnormal = 2;
				}
				if (proctx) {
					i++;
					abnormal = 3;
				}
				if (procrx) {
					i++;
					abnormal = 4;
				}
				if (i > 1) {
					abnormal = 5;
				}
			}

		}
		return abnormal;

	}

	private static boolean exceeds(String threshold, String value) {
		return exceeds(changeInt(threshold), value);
	}

	/**
	 * A null or empty value never counts as exceeding. Otherwise the check is a strict
	 * greater-than after parsing, so a value equal to the threshold passes.
	 */
	private static boolean exceeds(long threshold, String value) {
		return value != null && !value.equals("") && threshold < changeInt(value);
	}

	/**
	 * Strips every '-' and ',' then truncates the parsed double to int, so "-1,234.9" becomes
	 * 1234. Null or empty text yields 2000000, and non-numeric text throws NumberFormatException.
	 */
	public static int changeInt(String text)

	{
		int result = 2000000;

		if (text != null && !text.equals("")) {
			if (text.contains("-")) {
				text = text.replace("-", "");
			}

			if (text.contains(",")) {
				text = text.replace(",", "");

			}
			result = (int) Double.parseDouble(text);

		}

		return result;

	}

}
