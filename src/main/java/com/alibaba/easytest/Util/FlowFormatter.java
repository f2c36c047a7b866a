/*
 * Rounds a float half-up to four or two decimals through BigDecimal, e.g. 1.23456f to 1.2346; NaN
 * or infinity throws NumberFormatException.
 */
package com.alibaba.easytest.Util;

import java.math.BigDecimal;

public class FlowFormatter {


	/**
	 * 提供四位的float型的值
	 * 
	 * @param ft
	 * @return
	 */
	public static float getfourflow(float ft) {
		BigDecimal b = new BigDecimal(ft);
		float f1 = b.setScale(4, BigDecimal.ROUND_HALF_UP).floatValue();
		return f1;
	}
	/**
	 * 提供两位的float型的值
	 * @param ft
	 * @return
	 */
	public static float gettwoflow(float ft){
		BigDecimal b = new BigDecimal(ft);
		float f1= b.setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();
		return f1;
	}

}
