package com.alibaba.easytest.Util;

import android.os.Environment;
import android.os.StatFs;

/**
 * The external storage (SD card): whether it is mounted and how much room is left.
 */
public class StorageUtil {

	public static boolean ExistSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Free space on the external storage in MB; 0 when it is not mounted. */
	public static long getSDFreeSize() {
		if (!ExistSDCard()) {
			return 0;
		}
		StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return sf.getAvailableBlocksLong() * sf.getBlockSizeLong() / 1024 / 1024;
	}
}
