/*
 * Holds the process-wide choice of server environment and turns it into a TCMEnv, which supplies
 * that environment's addresses and its stored push IP list. Callers set or reset the type first.
 * getEnv then builds a fresh environment object from whatever type is current at the time of the
 * call.
 */
package com.alibaba.tcms.env;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.alibaba.tcms.utils.ProcessUtil;
import com.alibaba.tcms.utils.PushLog;
import com.alibaba.tcms.utils.SDKUtils;

/**
 * 管理环境变量
 */
public class EnvManager {
	public static final EnvManager instance = new EnvManager();

	/**
	 * Starts as ONLINE, so getEnv returns the online environment until setEnvType or resetEnvType
	 * changes it.
	 */
	private TcmsEnvType envType = TcmsEnvType.ONLINE;
	

	private EnvManager() {
	}

	public static EnvManager getInstance() {
		return instance;
	}

	public void setEnvType(TcmsEnvType type) {
		this.envType = type;
	}

	public TcmsEnvType getCurrentEnvType() {
		return this.envType;
	}

	/**
	 * Each call creates a new object. DAILY, and any type not matched above (including null), both
	 * produce DevEnv.
	 */
	public TCMEnv getEnv() {
		TCMEnv env;
		if (envType == TcmsEnvType.ONLINE) {
			env = new OpenIMOnlineEnv();
		} else if (envType == TcmsEnvType.TEST) {
			env = new TestEnv();
		} else if (envType == TcmsEnvType.PRE) {
			env = new PreEnv();
		} else if (envType == TcmsEnvType.DAILY) {
			env = new DevEnv();
		}else if (envType == TcmsEnvType.SANDBOX) {
			env = new SandBoxEnv();
		} else {
			env = new DevEnv();
		}
		return env;
	}

	/**
	 * Acts only in a process whose name is non-empty and has no ':', and only when
	 * SDKUtils.isDebug reports debug. In that case it sets the type and stores its ordinal under
	 * "TCMS_ENV" in the default preferences. commit writes this synchronously.
	 */
	public void resetEnvType(Context context, TcmsEnvType envType) {
		String mainProcessName = ProcessUtil.getCurProcessName(context);
		if (!TextUtils.isEmpty(mainProcessName) && !mainProcessName.contains(":")) {
			if (SDKUtils.isDebug(context)) {
				EnvManager.getInstance().setEnvType(envType);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("TCMS_ENV", envType.ordinal());
				edit.commit();
			}
		} else {
			PushLog.d(EnvManager.class.getSimpleName(), mainProcessName + " is not main process, don't init tcms.");
		}
	}
	
}
