/*
 * Shows a notice built from the optional "packagename" intent extra, with the package name
 * coloured blue inside a fixed sentence; the button only closes the screen.
 */
package com.alibaba.easytest.perfcontrol;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.easytest.R;

public class TcpdumptipsActivity extends TBSActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tcpdumptips);
		
		Intent intent = getIntent();
		String packagename = intent.getStringExtra("packagename");
		// Without the extra, the layout's own text stays as it is.
		if(packagename !=null){
			TextView tips = (TextView) findViewById(R.id.tcpdumpstarttxt);
			String tem = "抓包已启动，请操作"+packagename+"产生数据";
			// The name follows a 9-character prefix, so for "com.x" index is 9 and length, which
			// is really the span's exclusive end, is 14.
			int index = tem.indexOf(packagename);
			int length = packagename.length()+index;
			SpannableStringBuilder style = new SpannableStringBuilder(tem);
			style.setSpan(new ForegroundColorSpan(Color.BLUE), index, length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);  
			tips.setText(style);
		}
		
		Button  knowbt = (Button) findViewById(R.id.notifytcpknow);
		knowbt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
	}
	
	@Override   
	public boolean onKeyDown(int keyCode,KeyEvent event){   
	      return super.onKeyDown(keyCode, event);
	}

}
