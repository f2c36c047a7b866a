package com.taobao.android.service;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the service-binding SDK (outside code that can't be had), which binds the remote
 * service that implements an interface. Here the services live in this process: get hands back
 * the implementation listed for the interface, its static getInstance().
 */
public class Services {

	/** Interface name -> implementation class. */
	private static final Map<String, String> IMPLEMENTATIONS = new HashMap<String, String>();

	static {
		IMPLEMENTATIONS.put("com.taobao.wswitch.api.service.IConfigCenterService",
				"com.taobao.wswitch.container.ConfigContainer");
	}

	/** The implementation of type, or null when none is listed or it cannot be had. */
	public static <T> T get(Context context, Class<T> type) {
		String implementation = IMPLEMENTATIONS.get(type.getName());
		if (context == null || implementation == null) {
			return null;
		}
		try {
			return type.cast(Class.forName(implementation).getMethod("getInstance").invoke(null));
		} catch (Exception e) {
			return null;
		}
	}
}
