package com.alibaba.tcms.action;

import android.os.ResultReceiver;

import com.alibaba.tcms.TCMResult;
import com.alibaba.tcms.service.TCMPush;

/**
 * getServiceTime: the push server's time in milliseconds, as the channel knows it.
 */
public class ServiceTimeAction extends Action<String> {

	@Override
	public boolean checkLogin() {
		return false;
	}

	@Override
	public String parser(String query) {
		return query;
	}

	@Override
	public void process(String param, ResultReceiver receiver) {
		TCMResult<Long> result = new TCMResult<Long>();
		result.setCode(0);
		result.setData(TCMPush.getInstance().getServerTime());
		reply(receiver, result);
	}
}
