/*
 * Toggles both mobile data and Wi-Fi from a floating-panel icon. The icon's tag under R.id.offline
 * holds a Boolean, where true means the next tap disconnects, and each click flips it. Any touch
 * first shows an intermediate icon. A disconnect shows the offline icon at once, while a reconnect
 * shows the online icon after 4 s and warns at 9 s if neither Wi-Fi nor another network is
 * connected.
 */
package com.alibaba.easytest.service;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.easytest.R;
import com.alibaba.easytest.device.NetworkUtil2;
import com.taobao.statistic.TBS;

import java.util.HashMap;

public class NetworkSwitchPanel implements ServiceFloatViewInterface{
	@Override
	public void floatViewOperate(FloatingPanel panel, Context context) {
		final ImageView offlineIcon = (ImageView) panel.getFloatingView().findViewById(R.id.offline);
		final NetworkUtil2 networkUtil = new NetworkUtil2(context);
		final Handler handler = new Handler();
		// The starting icon shows current connectivity, but the tag below always starts as true.
		if(NetworkUtil2.isWifiConnected(context)||NetworkUtil2.isNetworkConnected(context)){
			offlineIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.network1));
		}else{
			offlineIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.network0));
		}
		// Because the tag starts as true, the first tap always turns networking off, even when the
		// device is already offline.
		offlineIcon.setTag(R.id.offline, true);
	    offlineIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Boolean flag = (Boolean) offlineIcon.getTag(R.id.offline);
					Drawable bg1 = context.getResources().getDrawable(R.drawable.network0);
					Drawable bg2 = context.getResources().getDrawable(R.drawable.network1);
					if (flag) {
						TBS.Ext.commitEvent("networkOff_panel",null);
						networkUtil.setMobileDataStatus(context, false);
						networkUtil.setwifeNetwork(false);
						panel.showToast("正在断网网络,请等待...");
						offlineIcon.setImageDrawable(bg1);
					} else {
						TBS.Ext.commitEvent("networkOn_panel",null);
						networkUtil.setMobileDataStatus(context, true);
						networkUtil.setwifeNetwork(true);
						panel.showToast("正在恢复网络,请等待...");
						// Shows the connected icon after 4 s, then 5 s later checks that wifi or
						// another network actually came up, without holding the UI thread.
						handler.postDelayed(new Runnable() {
							public void run() {
								offlineIcon.setImageDrawable(bg2);
							}
						}, 4000);
						handler.postDelayed(new Runnable() {
							public void run() {
								if(!NetworkUtil2.isWifiConnected(context)&&!NetworkUtil2.isNetworkConnected(context)){
									panel.showToast("努力了7s还是没有连上网，请到设置检测下哈...");
								}
							}
						}, 9000);
					}
					// Flips the tag so that the next click takes the opposite branch.
					offlineIcon.setTag(R.id.offline, !flag);
				}
			});
		// Returns false so that the click listener still receives the tap after the intermediate
		// icon is shown.
		offlineIcon.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				Drawable t = context.getResources().getDrawable(R.drawable.networkmid);
				offlineIcon.setImageDrawable(t);
				return false;
			}
		});

	}
	@Override
	public void getParams(HashMap params) {
		
	}
}
