package com.alibaba.easytest.Util;

import android.content.Context;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.device.PerfMetrics;

import java.util.ArrayList;
import java.util.HashMap;

public class ResourceCompare {

	/**
	 * Returns 0 when nothing exceeds, and 1 to 4 for memory, CPU, sent traffic or received
	 * traffic. It returns 5 when more than one exceeds, since later flags overwrite earlier ones
	 * and the count decides.
	 */
	public static int Compare(ArrayList<HashMap<String, String>> result2,
			PerfMetrics perfMetrics, Context context) {
		int abnormal = 0;
		if (result2 != null && perfMetrics != null && result2.size() > 0) {
			// 比较进程内存
			int proc1 = result2.size();
			// The last row of result2 supplies the thresholds. A flag is set when the current
			// metric is strictly above its threshold.
			boolean procmem = changeInt(result2.get(proc1 - 1).get("processMem")) < changeInt(perfMetrics.getProcessmem());
			
			boolean proccpu = changeInt(result2.get(proc1 - 1).get("processCpu")) < changeInt(perfMetrics.getProcesscpu());
			
			boolean proctx = changeInt(result2.get(proc1 - 1).get("processTrafficSend")) < changeInt(perfMetrics.getTxincrement());
			
			boolean procrx = changeInt(result2.get(proc1 - 1).get("processTrafficReceive")) < changeInt(perfMetrics.getRxincrement());
			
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
			LoginApplication myApplication = (LoginApplication) context;
			boolean procmem = myApplication.procmemoremote < changeInt(perfMetrics.getProcessmem());
			
			boolean proccpu = myApplication.proccpuremote < changeInt(perfMetrics.getProcesscpu());
			
			boolean proctx = myApplication.proctxremote < changeInt(perfMetrics.getTxincrement());
			
			boolean procrx = myApplication.procrxremote < changeInt(perfMetrics.getRxincrement());
			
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
			boolean procmem = myApplication.getProcmemoremote() < changeInt(perfMetrics.getProcessmem());
			
			boolean proccpu = myApplication.getProccpuremote() < changeInt(perfMetrics.getProcesscpu());
			
			boolean proctx = myApplication.getProctxremote() < changeInt(perfMetrics.getTxincrement());
			
			boolean procrx = myApplication.getProcrxremote() < changeInt(perfMetrics.getRxincrement());
			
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

	public static int changeInt(String text)

	{
		// Null or empty text returns 2000000.
		int result = 2000000;

		if (text != null && !text.equals("")) {
			// Minus signs and commas are stripped, so "-1,234.9" becomes 1234. Non-numeric text
			// throws NumberFormatException, and values past int range saturate at
			// Integer.MAX_VALUE.
			if (text.contains("-")) {
				text = text.replace("-", "");
			}

			if (text.contains(",")) {
				text = text.replace(",", "");

			}
			Double parsed = Double.parseDouble(text);
			Integer truncated = Double.valueOf(parsed).intValue();
			result = Integer.valueOf(truncated);

		}

		return result;

	}

}
