package com.alibaba.tcms.vconn;

import android.content.Context;

/**
 * Told when a package is removed from, or replaced on, the device.
 */
public interface AppInstallListener {

	void removeApp(Context context, String removePackage);

	void replaceApp(Context context, String replacePackage);
}
