package com.alibaba.tcms.action;

import android.content.Context;

import com.alibaba.tcms.TCMPushIO;
import com.alibaba.tcms.action.param.CallTcmsParam;

/**
 * unsetTag: removes a tag (str1) for the app key.
 */
public class TagUnsetAction extends CallTcmsAction {

	public TagUnsetAction(Context context) {
		super(context);
	}

	@Override
	int call(CallTcmsParam param) {
		return TCMPushIO.getInstance().unsetTag(param.appKey, param.str1);
	}
}
