package com.alibaba.easytest.service;

import android.content.Context;

import java.util.HashMap;

/**
 * A panel operator that PerfService hands the panel to with the others. Every control of the
 * panel is bound by its own operator (or by FloatingPanel itself), so this one binds nothing and
 * takes no parameters.
 */
public class DefaultFloatViewOperation implements ServiceFloatViewInterface {

	@Override
	public void floatViewOperate(FloatingPanel view, Context ctx2) {
	}

	@Override
	public void getParams(HashMap params) {
	}
}
