package com.alibaba.tcms.action;

import android.content.Context;

import com.alibaba.tcms.TCMPushIO;
import com.alibaba.tcms.action.param.CallTcmsParam;

/**
 * bindAlias: binds an alias (str1) for the app key.
 */
public class BindAliasAction extends CallTcmsAction {

	public BindAliasAction(Context context) {
		super(context);
	}

	@Override
	int call(CallTcmsParam param) {
		return TCMPushIO.getInstance().bindAlias(param.appKey, param.str1);
	}
}
