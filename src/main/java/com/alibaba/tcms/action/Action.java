package com.alibaba.tcms.action;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.alibaba.tcms.PushConstant;
import com.alibaba.tcms.TCMResult;

/**
 * Answers one TCMSService command: parser reads the command's query into P, process does the work
 * and sends the TCMResult JSON back through the caller's ResultReceiver.
 */
public abstract class Action<P> {
	protected Context context;

	protected Action() {
	}

	protected Action(Context context) {
		this.context = context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/** Whether the channel must be signed in before process runs. */
	public abstract boolean checkLogin();

	public abstract P parser(String query);

	public abstract void process(P param, ResultReceiver receiver);

	protected void reply(ResultReceiver receiver, TCMResult<?> result) {
		Bundle bundle = new Bundle();
		bundle.putString(PushConstant.XPUSH_RECEIVER_DATA, result.toString());
		receiver.send(-1, bundle);
	}

	/** The result of a native call that answers with a code: data true on code 0. */
	protected static TCMResult<Boolean> codeResult(int code) {
		TCMResult<Boolean> result = new TCMResult<Boolean>();
		result.setCode(code);
		result.setData(code == 0);
		return result;
	}
}
