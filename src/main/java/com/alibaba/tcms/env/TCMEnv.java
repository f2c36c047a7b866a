package com.alibaba.tcms.env;

import android.content.Context;

/**
 * The servers of one push environment: the allot (address list) server, the default sign-in
 * address, the log upload url, and the address list last handed out, kept per environment.
 */
public interface TCMEnv {

	String getAllotUrl();

	String getIpList(Context context);

	void saveIpList(Context context, String json);

	String getDefaultIp();

	String getLogUploadUrl();
}
