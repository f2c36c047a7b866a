package com.alibaba.tcms.action;

import android.content.Context;

import com.alibaba.tcms.TCMPushIO;
import com.alibaba.tcms.action.param.CallTcmsParam;

/**
 * setTag: sets a tag (str1) for the app key.
 */
public class TagAction extends CallTcmsAction {

	public TagAction(Context context) {
		super(context);
	}

	@Override
	int call(CallTcmsParam param) {
		return TCMPushIO.getInstance().setTag(param.appKey, param.str1);
	}
}
