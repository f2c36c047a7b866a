/*
 * Keeps a sliding window of the two most recent PerfMetrics samples. From them it reports the
 * change from the older sample to the newer one in sent and received traffic, CPU and memory, each
 * rounded to two decimals. addgradperf must be called twice before any getter returns a real
 * difference; until then the getters return the public fields, initially 0.
 */
package com.alibaba.easytest.Util;

import com.alibaba.easytest.device.PerfMetrics;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * 计算相邻两次性能数据中cpu、mem、traffic的变化量
 * 
 */
public class PerfGradient {
	private ArrayList<PerfMetrics> samples = new ArrayList<PerfMetrics>();
	
	public float txincrement=0;
	public float rxincrement=0;
	public float cpuincrement=0;
	public float memoincrement=0;


	public void addgradperf(PerfMetrics Perf) {
			// Once two samples are held, the oldest is dropped before the new one is added, so
			// after A, B, C the window is [B, C].
			if (samples.size() > 1) {
				samples.remove(0);
				samples.add(Perf);
			} 
			else {
				samples.add(Perf);
			}
	}
	
	/**
	 * 获取两点之间的梯度值
	 * @return
	 */
	public float getTxincrement(){
		// Recomputed on each call while two samples exist and cached in the public field, which is
		// returned unchanged otherwise.
		if (samples.size() == 2) {
		txincrement = txGrade(samples.get(0), samples.get(1));
		}
		return gettwoflow(txincrement);
	}
	public float getRxincrement(){
		if (samples.size() == 2) {
		rxincrement=rxGrade(samples.get(0),samples.get(1));
		}
		return gettwoflow(rxincrement);
	}
	public float getCpuincrement(){
		if (samples.size() == 2) {
		cpuincrement=cpuGrade(samples.get(0),samples.get(1));
		}
		return gettwoflow(cpuincrement);
	}
	public float getMemoincrement(){
		if (samples.size() == 2) {
		memoincrement=memGrade(samples.get(0), samples.get(1));
		}
		return gettwoflow(memoincrement);
	}

	
	public float txGrade(PerfMetrics Perf1,PerfMetrics Perf2){
		
		float txG=0;
		if(Perf1!=null&&Perf2!=null){
			// Newer minus older, so a drop gives a negative value; a null sample yields 0.
			float tx1=NumberParser.parseNumber(Perf2.getProcesstrafficsend()).floatValue()-NumberParser.parseNumber(Perf1.getProcesstrafficsend()).floatValue();
			txG=tx1;
		}
		return gettwoflow(txG);
	}
	public float rxGrade(PerfMetrics Perf1,PerfMetrics Perf2){
		float rxG=0;
		if(Perf1!=null&&Perf2!=null){
			float rx1=NumberParser.parseNumber(Perf2.getProcesstrafficreceive()).floatValue()-NumberParser.parseNumber(Perf1.getProcesstrafficreceive()).floatValue();
			rxG=rx1;
		}
		return gettwoflow(rxG);
	}
	public float cpuGrade(PerfMetrics Perf1,PerfMetrics Perf2){
		float cpuG=0;
		if(Perf1!=null&&Perf2!=null){
			float cpu1=NumberParser.parseNumber(Perf2.getProcesscpu()).floatValue()-NumberParser.parseNumber(Perf1.getProcesscpu()).floatValue();
			cpuG=cpu1;
		}
		return gettwoflow(cpuG);
	}
	public float memGrade(PerfMetrics Perf1,PerfMetrics Perf2){
		float memG=0;
		if(Perf1!=null&&Perf2!=null){
			float mem1=NumberParser.parseNumber(Perf2.getProcessmem()).floatValue()-NumberParser.parseNumber(Perf1.getProcessmem()).floatValue();
			memG=mem1;
		}
		return gettwoflow(memG);
	}
	
	/**
	 * 算出两个点之间的梯度值
	 * @param xb
	 * @param yb
	 * @param xe
	 * @param ye
	 * @return
	 */
	public float Grad(float xb,float yb,float xe,float ye){
		float grad=0;
		// Slope from (xb, yb) to (xe, ye), e.g. (1, 2) to (3, 6) gives 4 / 2 = 2; an x of zero at
		// either end returns 0 instead.
		if(xb!=0&&xe!=0){
			grad=(ye-yb)/(xe-xb); //(y2-y1)/(x2-x1);
		}
		return grad;
	}
	
    public static float  gettwoflow(float ft){
		BigDecimal b0 = new BigDecimal(0);
		BigDecimal b;
		// new BigDecimal throws on NaN and infinity, so those values are rounded as 0 instead.
		if(Double.isNaN(ft)||Double.isInfinite(ft))
		{
			b=b0;
			}
		else
		{
			b = new BigDecimal(ft);}
			
		float f1 = b.setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();
		return f1;
	}
}
