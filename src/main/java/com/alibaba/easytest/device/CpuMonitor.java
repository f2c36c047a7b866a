package com.alibaba.easytest.device;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * CPU use of one process and of the whole device, from the jiffies in /proc/&lt;pid&gt;/stat and
 * /proc/stat, over the time between two calls.
 */
public class CpuMonitor {

	private int pid;
	private long lastProcessJiffies = -1;
	private long lastTotalJiffies = -1;
	private long lastIdleJiffies = -1;

	public CpuMonitor(int pid) {
		this.pid = pid;
	}

	/**
	 * [0] the process's share of all CPU time since the last call, [1] the device's busy share,
	 * both in percent with two decimals. Empty on the first call (it only takes the starting point),
	 * when no time has passed, or when /proc cannot be read.
	 */
	public ArrayList<String> getCpuRatioInfo() {
		ArrayList<String> ratios = new ArrayList<String>();
		long[] device;
		long process;
		try {
			device = readDeviceJiffies();
			process = readProcessJiffies();
		} catch (IOException e) {
			return ratios;
		} catch (RuntimeException e) {
			// a line not in the expected form
			return ratios;
		}
		long total = device[0];
		long idle = device[1];
		if (lastTotalJiffies >= 0 && total > lastTotalJiffies) {
			double elapsed = total - lastTotalJiffies;
			double processRatio = (process - lastProcessJiffies) * 100 / elapsed;
			double totalRatio = (elapsed - (idle - lastIdleJiffies)) * 100 / elapsed;
			ratios.add(String.valueOf(twoDecimals(processRatio)));
			ratios.add(String.valueOf(twoDecimals(totalRatio)));
		}
		lastTotalJiffies = total;
		lastIdleJiffies = idle;
		lastProcessJiffies = process;
		return ratios;
	}

	/** utime + stime of the process: fields 14 and 15, counted after the ")" that ends its name. */
	private long readProcessJiffies() throws IOException {
		String line = readFirstLine("/proc/" + pid + "/stat");
		String[] fields = line.substring(line.lastIndexOf(')') + 2).trim().split("\\s+");
		// fields[0] is field 3 (state), so utime and stime are fields[11] and fields[12]
		return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
	}

	/**
	 * {all time, idle time} from the "cpu" line of /proc/stat: user nice system idle iowait irq
	 * softirq steal (guest time is already part of user time). Idle counts iowait too.
	 */
	private long[] readDeviceJiffies() throws IOException {
		String[] fields = readFirstLine("/proc/stat").trim().split("\\s+");
		long total = 0;
		for (int i = 1; i < fields.length && i <= 8; i++) {
			total += Long.parseLong(fields[i]);
		}
		long idle = Long.parseLong(fields[4]) + (fields.length > 5 ? Long.parseLong(fields[5]) : 0);
		return new long[] { total, idle };
	}

	private static String readFirstLine(String path) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(path), 1024);
		try {
			String line = reader.readLine();
			if (line == null) {
				throw new IOException("empty " + path);
			}
			return line;
		} finally {
			reader.close();
		}
	}

	private static double twoDecimals(double value) {
		return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
