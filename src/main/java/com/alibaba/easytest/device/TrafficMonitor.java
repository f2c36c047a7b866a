/*
 * Measures network traffic in kilobytes relative to stored baselines. Device-wide totals come from
 * TrafficStats, and per-uid totals are read from /proc/uid_stat files, with TrafficStats as the
 * fallback. reset stores the current readings as baselines, so the getters then report traffic
 * since the last reset. Before any reset the baselines are 0, so the getters report cumulative
 * counts. The per-uid results are clamped at zero and formatted to two decimals.
 */
package com.alibaba.easytest.device;

import android.net.TrafficStats;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;

public class TrafficMonitor
{
	int uid = 0;
	float startTime = 0;// 开始时间
	double uidTxBaseline = 0;// 发送流量基准
	double uidRxBaseline = 0;// 接收流量基准
	double totalTxBaseline = 0;// 总的发送流量基准
	double totalRxBaseline = 0;// 总的接收流量基准
	
	public TrafficMonitor(int uid)
	{
		this.uid = uid;
		this.startTime = System.currentTimeMillis();
	}
	
	public double getTrafficReceive() throws Exception 
	{
		// Long division drops partial kilobytes, e.g. 5000 bytes gives 4; only a negative raw
		// reading returns 0, and the difference from the baseline itself is not clamped.
		double temp = gettwoflow(TrafficStats.getTotalRxBytes() / 1024);
		return temp < 0 ? 0: (temp - totalRxBaseline);
	}

	public  double getTrafficSend() throws Exception
	{
		double temp = gettwoflow(TrafficStats.getTotalTxBytes() / 1024);
		return (temp < 0 ? 0: (temp - totalTxBaseline));
	}
	
	public double getUidTxBytes()
	{
		// Index 1 holds sent bytes; dividing by 1024.0 keeps the fraction, e.g. 3584 bytes with a
		// baseline of 1.0 gives 2.50.
		double temp = Double.parseDouble(String.format("%.2f", (getTrafficInfo()[1] / 1024.0 - uidTxBaseline)));
		return temp < 0 ? 0: temp;
	}
	
	public double getUidRxBytes()
	{
		double temp = Double.parseDouble(String.format("%.2f", (getTrafficInfo()[0] / 1024.0 - uidRxBaseline)));
		return temp < 0 ? 0: temp;
	}
	
	public void reset()
	{
		startTime = System.currentTimeMillis();
		long[] tmp = getTrafficInfo();
		// Baselines are divided the same way as the matching live readings, so the deltas
		// are measured in the same units.
		uidTxBaseline = tmp[1] / 1024.0;
		uidRxBaseline = tmp[0] / 1024.0;
		totalTxBaseline = gettwoflow(TrafficStats.getTotalTxBytes() / 1024);
		totalRxBaseline = gettwoflow(TrafficStats.getTotalRxBytes() / 1024);	
	}
	
	public double gettwoflow(long value)
	{
		// A long has no fractional part, so the ROUND_DOWN scaling only turns the value into a
		// double.
		BigDecimal bd =new BigDecimal((double) value);
		BigDecimal bd1=bd.setScale(2,BigDecimal.ROUND_DOWN);
		return bd1.doubleValue();
	}
	
	// 读取 uid 的收发字节数：[0] 接收, [1] 发送
	public long[] getTrafficInfo() 
	{

		long uidRx = -1;
		long uidTx = -1;
		RandomAccessFile randomAccessFile = null;
		RandomAccessFile randomtxAccessFile = null;
		long[] arrayOfLong = new long[2];
		uidRx = TrafficStats.getUidRxBytes(uid);
		uidTx = TrafficStats.getUidTxBytes(uid);
		// The proc files are tried only when TrafficStats supports this uid; otherwise both slots
		// of the array stay 0.
		if (uidRx != TrafficStats.UNSUPPORTED && uidTx != TrafficStats.UNSUPPORTED) 
		{
			String rcvTmpPath = "/proc/uid_stat/" + uid + "/tcp_rcv";
			String sndTmpPath = "/proc/uid_stat/" + uid + "/tcp_snd";
			try 
			{
				randomAccessFile = new RandomAccessFile(rcvTmpPath, "r");
				randomtxAccessFile = new RandomAccessFile(sndTmpPath, "r");
				// The first line of each file is parsed as that direction's byte count and
				// replaces the TrafficStats value.
				uidRx = Long.parseLong(randomAccessFile.readLine());
				uidTx = Long.parseLong(randomtxAccessFile.readLine());
			} 
			catch (FileNotFoundException fnfe) 
			{
				uidRx = TrafficStats.getUidRxBytes(uid);
				uidTx = TrafficStats.getUidTxBytes(uid);
			} 
			catch (NumberFormatException nfe) 
			{
				// On a parse failure, any value already parsed is kept, e.g. uidRx from the file
				// while uidTx keeps its TrafficStats reading.
				Log.e("error", "NumberFormatException: " + nfe.getMessage());
				nfe.printStackTrace();
			} 
			catch (IOException ioe) 
			{
				Log.e("error", "IOException: " + ioe.getMessage());
				ioe.printStackTrace();
			} 
			finally 
			{
				try 
				{
					if (randomAccessFile != null) 
						randomAccessFile.close();
					if (randomtxAccessFile != null)
						randomtxAccessFile.close();
				} 
				catch (IOException e) 
				{
					Log.w("error", "Close randomAccessFile exception: " + e.getMessage());
				}
			}
			// If either value is -1, both slots stay 0, so callers get zeros rather than -1.
			if (uidRx != -1 && uidTx != -1) 
			{
				arrayOfLong[0] = uidRx;
				arrayOfLong[1] = uidTx;
			}
		}
		return arrayOfLong;
	}
}
