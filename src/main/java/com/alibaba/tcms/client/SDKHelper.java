/*
 * Keeps a persisted map from package name to ClientRegInfo under one store key and decides which
 * package's TCMS service should run. Methods load a fresh map through getSdkMap, change that copy,
 * and the mutating ones write it back with save only when something changed, so edits to returned
 * objects are not stored otherwise. chooseService ranks enabled entries by priority and
 * registration time, drops entries whose package has no TCMS service, and can stop that service in
 * packages not chosen.
 */
package com.alibaba.tcms.client;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.wxlib.store.PersistManager;
import com.alibaba.tcms.parser.ClientRegInfoParser;
import com.alibaba.tcms.service.TCMSService;
import com.alibaba.tcms.utils.AppCheckUtil;
import com.alibaba.tcms.utils.PushLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SDKHelper {
	private static final String				TAG	= SDKHelper.class.getSimpleName();

	// key: packageName, value: ClientRegInfo
	private final static String				SDK_INFO_KEY_V1	= "XPUSH_SDK_INFO_V1";

	/**
	 * Only an existing entry for the calling package is flagged; with no entry, nothing is stored.
	 */
	public static void disableClient(Context context) {
		Map<String, ClientRegInfo> infos = getSdkMap(context);
		ClientRegInfo info = infos.get(context.getPackageName());
		if (info != null) {
			info.disable = true;
			save(context, infos);
		}
	}

	/**
	 * The new info replaces the stored one when its clientPriority is higher or it brings a
	 * non-empty appKey different from the stored one; e.g. stored priority 5 and new 7 replaces
	 * it, while equal priority with the same key saves nothing. A replacement also brings the new
	 * object's regTime.
	 */
	public static void regClient(Context context, ClientRegInfo info) {
		Map<String, ClientRegInfo> infos = getSdkMap(context);
		String currentPackageName = context.getPackageName();
		ClientRegInfo sdkInfo = infos.get(currentPackageName);
		if (sdkInfo != null) {
			boolean changed = false;
			
			if (info.clientPriority > sdkInfo.clientPriority) {
				changed = true;
				infos.put(currentPackageName, info);
			}
			String newAppKey = info.appKey;
			String oldAppKey = sdkInfo.appKey;
			if(!TextUtils.isEmpty(newAppKey) && !newAppKey.equals(oldAppKey) ) {
				changed = true;
				infos.put(currentPackageName, info);
			}
			if (changed) {
				save(context, infos);
			}
		} else {
			infos.put(currentPackageName, info);
			save(context, infos);
		}
	}

	public static void enableClient(Context context) {
		Map<String, ClientRegInfo> infos = getSdkMap(context);
		ClientRegInfo info = infos.get(context.getPackageName());
		if (info != null) {
			info.disable = false;
			save(context, infos);
		}

	}

	/**
	 * The argument is used as the map key, i.e. a package name; an unknown key leaves storage
	 * untouched.
	 */
	public static void unRegClient(Context context, String tcmsServiceName) {
		Map<String, ClientRegInfo> infos = getSdkMap(context);
		if (infos.containsKey(tcmsServiceName)) {
			infos.remove(tcmsServiceName);
			save(context, infos);
		}
	}

	public static ClientRegInfo getClient(Context context,
			String tcmsServiceName) {
		Map<String, ClientRegInfo> infos = getSdkMap(context);
		ClientRegInfo info = infos.get(tcmsServiceName);
		return info;
	}

	/**
	 * chosePackageName starts as the caller's package with priority 0, so every enabled entry of
	 * priority 0 or more is a candidate.
	 */
	public static ClientRegInfo chooseService(Context context, boolean needStopTcmsService) {
		String currentPackageName = context.getPackageName();
		String chosePackageName = currentPackageName;

		Map<String, ClientRegInfo> infos = getSdkMap(context);
		int choseClientPriority = 0;
		Set<String> needRemovedTcmsSDKs = new HashSet<String>();
		boolean hasNotDisabledClient = false;
		String disabledClientPackageName = null;
		for (Map.Entry<String, ClientRegInfo> entry : infos.entrySet()) {
			String clientPackageName = entry.getKey();
			ClientRegInfo info = entry.getValue();
			if (info == null) {
				continue;
			}

			if (info.isDisable()) {
				disabledClientPackageName = clientPackageName;
				continue;
			}

			hasNotDisabledClient = true;

			int currentClientPriority = info.getPriority();
			// Only candidates reaching the current best priority are checked for an installed TCMS
			// service; lower ones stay stored even if their service is gone.
			if (currentClientPriority >= choseClientPriority) {
				if (!AppCheckUtil.isTCMServiceExists(context, clientPackageName)) {
					needRemovedTcmsSDKs.add(clientPackageName);
					continue;
				}

				if (currentClientPriority == choseClientPriority
						&& !chosePackageName.equals(clientPackageName)) {
					// equal priority: the earlier registered client wins
					ClientRegInfo chooseClientInfo = infos
							.get(chosePackageName);
					ClientRegInfo currentClientInfo = infos
							.get(clientPackageName);
					// The candidate also wins the tie when the current choice has no entry or is
					// disabled; e.g. starting from the caller's package with no entry, a
					// priority-0 entry of another package is taken.
					if (chooseClientInfo == null || chooseClientInfo.isDisable()
							|| (currentClientInfo != null
							&& chooseClientInfo.regTime > currentClientInfo.regTime)) {
						chosePackageName = clientPackageName;
						choseClientPriority = currentClientPriority;
					}
				} else {
					chosePackageName = clientPackageName;
					choseClientPriority = currentClientPriority;
				}
			}

		}

		// Flagged entries are removed and the map saved before the stop pass, so removed packages
		// are never sent a stop command.
		if (!needRemovedTcmsSDKs.isEmpty()) {
			for (String s : needRemovedTcmsSDKs) {
				infos.remove(s);
			}
			save(context, infos);
		}

		// stop TCMS services running in other packages
		if (needStopTcmsService) {
			ActivityManager localActivityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> listOfRunningTcmsSDKs = localActivityManager
					.getRunningServices(Integer.MAX_VALUE);
			Set<String> runningTcmsServiceAppNames = new HashSet<String>();
			if (listOfRunningTcmsSDKs != null) {
				for (ActivityManager.RunningServiceInfo runningTcmsSDK : listOfRunningTcmsSDKs) {
					ComponentName runningTcmsSDKComponent = runningTcmsSDK.service;
					if (runningTcmsSDKComponent.getClassName().equals(
							TCMSService.class.getName())) {
						runningTcmsServiceAppNames
								.add(runningTcmsSDKComponent.getPackageName());
					}
				}
			}
			// Stop targets are packages still in the map that run TCMSService and are not the
			// chosen one; this choice is made before the disabled fallback below.
			for (String packageName : infos.keySet()) {
				if (!packageName.equals(chosePackageName)
						&& runningTcmsServiceAppNames.contains(packageName)) {
					Intent localIntent = new Intent();
					localIntent
							.putExtra("command",
									"xpushnative://xpush/serviceStop");
					localIntent
							.setComponent(new ComponentName(packageName, TCMSService.class.getName()));
					context.startService(localIntent);
				}
			}
		}
		
		// When every non-null entry is disabled, the last disabled package seen in HashMap
		// iteration order is returned instead.
		if(!hasNotDisabledClient && disabledClientPackageName != null) {
			chosePackageName = disabledClientPackageName;
		}
		
		// A chosen package with no entry yields a blank ClientRegInfo; appname is set on the
		// returned object only and is not saved.
		ClientRegInfo chosePackageSDKInfo = infos.get(chosePackageName);
		if(chosePackageSDKInfo == null) {
			chosePackageSDKInfo = new ClientRegInfo();
		}
		chosePackageSDKInfo.appname = chosePackageName;
		return chosePackageSDKInfo;
	}

	private static void save(Context context,
			Map<String, ClientRegInfo> tcmsToSdkInfos) {
		String value = ClientRegInfoParser.getInstance().packData(tcmsToSdkInfos);

		PersistManager.getInstance().putString(context, SDK_INFO_KEY_V1, value);
	}

	/**
	 * Each call parses the stored string again, so every caller gets its own new map.
	 */
	public synchronized static Map<String, ClientRegInfo> getSdkMap(
			Context context) {
		String value = PersistManager.getInstance().getString(context,
				SDK_INFO_KEY_V1, "");
		Map<String, ClientRegInfo> infos = convertSdkInfos(value);
		return infos;
	}

	private static Map<String, ClientRegInfo> convertSdkInfos(String sdkInfos) {
		Map<String, ClientRegInfo> nextSdkInfos = new HashMap<String, ClientRegInfo>();
		// Empty storage or "{}" gives an empty map, and a parse exception or null result falls
		// back to one too, so callers never get null.
		if (TextUtils.isEmpty(sdkInfos) || sdkInfos.equals("{}")) {
			return nextSdkInfos;
		}

		try {
			nextSdkInfos = ClientRegInfoParser.getInstance().unPackData(sdkInfos);
		} catch (Exception e) {
			PushLog.e(TAG, e);
		}
		if (nextSdkInfos == null) {
			nextSdkInfos = new HashMap<String, ClientRegInfo>();
		}

		return nextSdkInfos;
	}

	/**
	 * Returns the first package, in HashMap order, whose entry has this appKey; an empty appKey or
	 * no match gives "".
	 */
	public static String getAppName(Context context, String appKey) {
		String appName = "";
		if (!(TextUtils.isEmpty(appKey))) {
			Map<String, ClientRegInfo> infos = getSdkMap(context);
			if (infos != null && !infos.isEmpty()) {
				for (Map.Entry<String, ClientRegInfo> entry : infos.entrySet()) {
					appName = entry.getKey();
					ClientRegInfo info = entry.getValue();
					if (info != null && appKey.equals(info.appKey)) {
						return appName;
					}
				}
			}
			appName = "";
		}
		return appName;
	}

	/**
	 * Returns null when appName is empty or unregistered, or its entry has no appKey.
	 */
	public static String getAppkey(Context context, String appName) {
		String appkey = null;
		if (!TextUtils.isEmpty(appName)) {
			ClientRegInfo info = getClient(context, appName);
			if (info != null) {
				appkey = info.appKey;
			}
		}
		return appkey;
	}
}
