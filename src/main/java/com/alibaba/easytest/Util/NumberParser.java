package com.alibaba.easytest.Util;

/**
 * Reads the numbers that perf samples carry as text ("12.5", "1,024"); text that holds no number
 * (null, "", "NaN" from an empty sample) counts as 0.
 */
public class NumberParser {

	public static Number parseNumber(String text) {
		if (text == null) {
			return 0;
		}
		String plain = text.replace(",", "").trim();
		if (plain.length() == 0) {
			return 0;
		}
		try {
			double value = Double.parseDouble(plain);
			return Double.isNaN(value) || Double.isInfinite(value) ? 0 : value;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
