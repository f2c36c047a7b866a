package com.alibaba.tcms.action;

import android.os.ResultReceiver;

import com.alibaba.tcms.utils.PushLog;

/**
 * setDebug: a query above 0 turns debug logging (and the native library's) on, 0 turns it off.
 */
public class SetDebugAction extends Action<Integer> {

	@Override
	public boolean checkLogin() {
		return false;
	}

	@Override
	public Integer parser(String query) {
		return Integer.valueOf(query);
	}

	@Override
	public void process(Integer debug, ResultReceiver receiver) {
		PushLog.initLogLevel(debug > 0 ? PushLog.DEBUG : PushLog.SPECIAL_LEVEL);
		reply(receiver, codeResult(0));
	}
}
