package com.alibaba.easytest.device;

import android.graphics.drawable.Drawable;

/**
 * One installed app as ProcessHelper lists it: packageName holds the process name (or the package
 * name when there is none), processName holds the app's label, pid and uid are 0 when unknown.
 */
public class ProcessInfo {
	private int pid;
	private int uid;
	private String packageName;
	private String processName;
	private Drawable icon;
	private String version;

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
