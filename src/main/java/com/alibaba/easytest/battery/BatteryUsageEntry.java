package com.alibaba.easytest.battery;

/**
 * The charge one app used: its label, the charge in milliampere-seconds (value / 3600 is mAh)
 * and its share of the charge all listed apps used, in percent.
 */
public class BatteryUsageEntry {
	private String name;
	private double value;
	private double percentOfTotal;

	public BatteryUsageEntry(String name, double value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public double getValue() {
		return value;
	}

	public double getPercentOfTotal() {
		return percentOfTotal;
	}

	void setPercentOfTotal(double percentOfTotal) {
		this.percentOfTotal = percentOfTotal;
	}
}
