/*
 * Wires the floating panel's threshold button. Each press records a statistics event, resets the
 * panel and opens the warning-threshold settings screen in a new task. It then sets the
 * application's flagview to 1 and puts the app icon on the hidden view's open button.
 */
package com.alibaba.easytest.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.R;
import com.alibaba.easytest.perfcontrol.WarningThresholdActivity;
import com.taobao.statistic.TBS;

import java.util.HashMap;

public class WarningThresholdFloatViewOperation implements ServiceFloatViewInterface{
	
	public WarningThresholdFloatViewOperation(){
		
	}

	@Override
	public void getParams(HashMap hash) {
		
	}

	@Override
	public void floatViewOperate(final FloatingPanel float1,final Context context) {
		Button wornsetbtn=(Button) float1.getFloatingView().findViewById(R.id.wornset);
		
		wornsetbtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				TBS.Ext.commitEvent("thresholdSet_panel",null);
				float1.inifloatingview();
				Intent intent=new Intent(context,WarningThresholdActivity.class);
        		// The new-task flag is required because the context here is the application, not
        		// an activity.
        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		context.startActivity(intent);
        		((LoginApplication)context).flagview=1;
        		Drawable drawable=context.getResources().getDrawable(R.drawable.apkicon);
               	float1.getFloatinghideView().findViewById(R.id.open).setBackgroundDrawable(drawable);
				
			}
			
		});
		
		
	}

}
