package com.alibaba.tcms.action;

import android.content.Context;

import com.alibaba.tcms.TCMPushIO;
import com.alibaba.tcms.TCMResult;
import com.alibaba.tcms.action.param.CallTcmsParam;

/**
 * setAppStauts: switches pushes to the app's client id on (bool1 true) or off.
 */
public class AppStatusAction extends CallTcmsAction {

	public AppStatusAction(Context context) {
		super(context);
	}

	@Override
	int call(CallTcmsParam param) {
		TCMResult<String> clientId = TCMPushIO.getInstance().getClientId(param.appKey, param.appSecret);
		if (!clientId.isSuccess()) {
			return -1;
		}
		return TCMPushIO.getInstance().enableMsgPush(clientId.getData(), param.bool1);
	}
}
