package com.alibaba.tcms.action;

import android.os.ResultReceiver;

import com.alibaba.tcms.TCMPushIO;
import com.alibaba.tcms.action.param.CallTcmsParam;

/**
 * getClientId: the client id of the app key (signed with its secret).
 */
public class ClientIdAction extends Action<CallTcmsParam> {

	@Override
	public boolean checkLogin() {
		return true;
	}

	@Override
	public CallTcmsParam parser(String query) {
		return CallTcmsParam.parse(query);
	}

	@Override
	public void process(CallTcmsParam param, ResultReceiver receiver) {
		reply(receiver, TCMPushIO.getInstance().getClientId(param.appKey, param.appSecret));
	}
}
