package com.alibaba.tcms.action;

import android.content.Context;

import com.alibaba.tcms.TCMPushIO;
import com.alibaba.tcms.action.param.CallTcmsParam;

/**
 * unbindAlias: unbinds an alias (str1) for the app key.
 */
public class UnbindAliasAction extends CallTcmsAction {

	public UnbindAliasAction(Context context) {
		super(context);
	}

	@Override
	int call(CallTcmsParam param) {
		return TCMPushIO.getInstance().unbindAlias(param.appKey, param.str1);
	}
}
