package com.alibaba.tcms.action;

import android.content.Context;
import android.os.ResultReceiver;

import com.alibaba.tcms.action.param.CallTcmsParam;

/**
 * A signed-in command whose query is a CallTcmsParam and whose answer is the native call's code.
 */
abstract class CallTcmsAction extends Action<CallTcmsParam> {

	CallTcmsAction(Context context) {
		super(context);
	}

	abstract int call(CallTcmsParam param);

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
		reply(receiver, codeResult(call(param)));
	}
}
