package com.alibaba.tcms.action;

import android.os.ResultReceiver;

import com.alibaba.tcms.TCMPushIO;

/**
 * unregClientId: drops the client of the app key the query names.
 */
public class UnRegClientIdAction extends Action<String> {

	@Override
	public boolean checkLogin() {
		return true;
	}

	@Override
	public String parser(String query) {
		return query;
	}

	@Override
	public void process(String appKey, ResultReceiver receiver) {
		reply(receiver, codeResult(TCMPushIO.getInstance().unregClientId(appKey)));
	}
}
