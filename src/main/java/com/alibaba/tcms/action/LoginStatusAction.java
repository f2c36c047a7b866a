/*
 * Answers with code 0. The data field says whether TCMSStatusManager holds status 5 (signed in).
 * The command runs without the channel being signed in.
 */
package com.alibaba.tcms.action;

import android.os.ResultReceiver;

import com.alibaba.tcms.TCMResult;
import com.alibaba.tcms.TCMSStatusManager;

/**
 * getLoginStatus: whether the channel is signed in.
 */
public class LoginStatusAction extends Action<String> {

	@Override
	public boolean checkLogin() {
		return false;
	}

	@Override
	public String parser(String query) {
		return query;
	}

	@Override
	public void process(String param, ResultReceiver receiver) {
		TCMResult<Boolean> result = new TCMResult<Boolean>();
		result.setCode(0);
		// The code is 0 even when the channel is offline, so the answer lives in data alone, for
		// example {"code":0,"data":false}.
		result.setData(TCMSStatusManager.getInstance().isLogined());
		reply(receiver, result);
	}
}
