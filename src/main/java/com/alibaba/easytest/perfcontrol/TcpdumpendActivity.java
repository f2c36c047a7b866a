/*
 * Shows the activity_tcpdumpend layout as a notice; its button and the Back key both just close
 * it, since onKeyDown adds nothing to the superclass.
 */
package com.alibaba.easytest.perfcontrol;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.alibaba.easytest.R;

public class TcpdumpendActivity extends TBSActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tcpdumpend);
		Button know = (Button) findViewById(R.id.tcpdumpendknow1);
		know.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
	
	/**
	 * Returning the superclass result keeps the default Back handling, which finishes the screen.
	 */
	@Override   
	public boolean onKeyDown(int keyCode,KeyEvent event){   
	      return super.onKeyDown(keyCode, event);
	}
}
