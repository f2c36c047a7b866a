/*
 * Process-wide singleton that owns one background HandlerThread and hands out a Handler posting
 * work onto it. getHandler creates the thread lazily the first time it is called.
 */
package com.alibaba.tcms.service;

import android.os.Handler;
import android.os.HandlerThread;

public class LocalHandlerManager {
	private static LocalHandlerManager instance = new LocalHandlerManager();
	
	private Handler handler;
	private HandlerThread handlerThread;
	
	public static LocalHandlerManager getInstance(){
		return instance;
	}
	
	public void initHandler(){
		handlerThread = new HandlerThread("TCMS_Handler"); 
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());	
	}
	
	public Handler getHandler(){
		if(handler == null)
		   initHandler();
		return handler;
	}
	
	public void quit(){
		handlerThread.quit();
		// Clearing the handler makes the next getHandler call start a fresh thread.
		handler = null;
	}
}
