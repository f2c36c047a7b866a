/*
 * Declares two callbacks: one receives a parameter map, the other a FloatingPanel with a Context.
 */
package com.alibaba.easytest.service;

import android.content.Context;

import java.util.HashMap;

public interface ServiceFloatViewInterface {

	public void getParams(HashMap params);

	public void floatViewOperate(FloatingPanel view, Context ctx2);

}
