/*
 * Reads memory and storage figures, mostly in megabytes. System total memory comes from
 * /proc/meminfo, available memory and per-process PSS come from ActivityManager, used external
 * storage comes from StatFs, and the app's memory limit comes from Runtime and the memory class.
 * The pid given to the constructor picks the process for the one-argument PSS query. Float results
 * pass through gettwoflow, which rounds them to two decimals, half up.
 */
package com.alibaba.easytest.device;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;

public class MemoryMonitor 
{
	int pid = 0;
	public MemoryMonitor(int pid) 
	{
		this.pid = pid;
	}
	
	/**
	 * @function:获取系统总内存
	 */ 
	public float getTotalMemory() 
	{
		String path = "/proc/meminfo";
		String firstLine = "";
		long totalRam = 0;
		try 
		{
			FileReader fileReader = new FileReader(path);
			BufferedReader br = new BufferedReader(fileReader, 1024);
			String line;
			while ((line = br.readLine()) != null) 
			{
				// Keeps the text after the colon of the MemTotal line, e.g. "MemTotal: 3891200 kB"
				// gives "3891200 kB"; with no such line firstLine stays empty and parseLong throws
				// NumberFormatException, which the IOException handler does not catch.
				if (line.contains("MemTotal")) 
				{
					firstLine = line.split(":")[1].trim();
				}
			}
			br.close();
			// Only the number before the first space is parsed, so the "kB" unit is dropped.
			totalRam  = Long.parseLong(firstLine.split(" ")[0].trim());
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		float temp = Float.parseFloat(new StringBuilder(String.valueOf(totalRam)).toString()) 
				/ 1024; // / 1024后得到总内存M
		// E.g. 3891200 kB divided by 1024 gives 3800.0 MB.
		return gettwoflow(temp);
	}

	/**
	 * @function:获取当前可用内存
	 */ 
	public float getFreeMemorySize(Context context) 
	{
		ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		am.getMemoryInfo(outInfo);
		// 1048576 is 1024 * 1024, turning bytes into megabytes, e.g. an availMem of 2147483648
		// bytes gives 2048.0.
		float memory = (float)outInfo.availMem / 1048576;
		return gettwoflow(memory);
	}
	
	/*
	 * @function:获取当前应用内存信息
	 */
	public float getPidMemorySize(Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		int[] myMempid = new int[]{pid};
		long pss = 0;
		// One entry comes back per requested pid, so index 0 holds the result for the single pid
		// asked for.
		Debug.MemoryInfo[] memoryInfo = am.getProcessMemoryInfo(myMempid);
		memoryInfo[0].getTotalSharedDirty(); 
		pss = memoryInfo[0].getTotalPss();
		float temp = Float.parseFloat(new StringBuilder(String.valueOf(pss)).toString())
				/ 1024;// 1024后得到当前内存(M)
		return gettwoflow(temp);	
	}
	
	/*
	 * @function:获取当前应用内存信息
	 */
	public float getPidMemorySize(int pidTmp, Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		int[] myMempid = new int[]{pidTmp};
		long pss = 0;
		Debug.MemoryInfo[] memoryInfo = am.getProcessMemoryInfo(myMempid);
		memoryInfo[0].getTotalSharedDirty(); 
		pss = memoryInfo[0].getTotalPss();
		// Unlike the other overload, the PSS is not divided by 1024, so the result stays in the
		// kilobyte units getTotalPss reports.
		float temp = Float.parseFloat(new StringBuilder(String.valueOf(pss)).toString());
		return gettwoflow(temp);
	}
	
	/**
	 * @function:获取已用的SD卡内存
	 */ 
	public long getSDCardMemory() 
	{
		long sdCardInfo = 0;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) 
		{
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			long bSize = sf.getBlockSize();
			long bCount = sf.getBlockCount();
			long availBlocks = sf.getAvailableBlocks();
			// E.g. 4096-byte blocks, 1,000,000 in total and 250,000 available give 3,072,000,000
			// used bytes, which the integer divisions below turn into 2929 MB.
			sdCardInfo = bSize * bCount - availBlocks * bSize;	// 已用空间
			sdCardInfo = sdCardInfo / 1024 / 1024;
		}
		// Stays 0 when external storage is not mounted.
		return sdCardInfo;
	}
	
	/**
	 * @return 获取应用允许申请的最大内存
	 */
	public static float getMaxMem(Context context) 
	{
		long maxMemory = Runtime.getRuntime().maxMemory();
		ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		long maxMemSystem = 0;
		if (mActivityManager != null) 
		{
			int memoryClass = mActivityManager.getMemoryClass();
			// memoryClass is in megabytes and is scaled to bytes so that it can be compared with
			// Runtime.maxMemory.
			int mMaxAppMemory = (memoryClass * 1024 * 1024);
			maxMemSystem = mMaxAppMemory;
		}
		// Takes the smaller of the two limits; if ActivityManager is null, maxMemSystem stays 0
		// and the result is 0.
		long maxMem = maxMemory >= maxMemSystem ? maxMemSystem : maxMemory;
		return gettwoflow(Float.parseFloat(new StringBuilder(String.valueOf(maxMem)).toString()) / 1024 / 1024);
	}
	
	public static float gettwoflow(float value)
	{
		// Rounds half up to two decimals, e.g. 12.3456 becomes 12.35.
		BigDecimal bd =new BigDecimal(value);
		BigDecimal bd1=bd.setScale(2,BigDecimal.ROUND_HALF_UP);
		return bd1.floatValue();
	}
}
