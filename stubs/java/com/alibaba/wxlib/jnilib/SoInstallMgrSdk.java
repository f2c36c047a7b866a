package com.alibaba.wxlib.jnilib;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the native-library installer of the messaging SDK (outside code that can't be
 * had). It loads a library from java.library.path with System.loadLibrary; the push library
 * "wxim" itself is the stand-in built from stubs/native/wxim.c.
 */
public class SoInstallMgrSdk {
	private static final String TAG = "SoInstallMgrSdk";

	public static void init(Context context) {
		// libraries come from java.library.path: there is nothing to unpack first
	}

	/** Loads lib (the version is the caller's SDK version); false when it can't be loaded. */
	public static boolean initSo(String lib, int version) {
		try {
			System.loadLibrary(lib);
			return true;
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "cannot load " + lib + " (" + version + ")", e);
			return false;
		}
	}
}
