/*
 * Sets the environment from the ordinal in the query, then stops and restarts the push channel so
 * it reconnects there. Sign-in is not required first.
 */
package com.alibaba.tcms.action;

import android.os.ResultReceiver;

import com.alibaba.tcms.TCMPushIO;
import com.alibaba.tcms.TCMSStatusManager;
import com.alibaba.tcms.env.EnvManager;
import com.alibaba.tcms.env.TcmsEnvType;

/**
 * switchEnv: moves the channel to the environment whose ordinal the query holds and reconnects
 * there.
 */
public class SwitchEnvAction extends Action<Integer> {

	@Override
	public boolean checkLogin() {
		return false;
	}

	@Override
	public Integer parser(String query) {
		// A query that is missing or not a number throws NumberFormatException here.
		return Integer.valueOf(query);
	}

	@Override
	public void process(Integer env, ResultReceiver receiver) {
		EnvManager.getInstance().setEnvType(TcmsEnvType.valueOf(env));
		TCMPushIO.getInstance().stopPush();
		// Status is reset to 0 (not started) between stop and start, so isLogined reports false
		// until the new connection reports its own status.
		TCMSStatusManager.getInstance().setStatus(0);
		TCMPushIO.getInstance().startPush(context);
		reply(receiver, codeResult(0));
	}
}
