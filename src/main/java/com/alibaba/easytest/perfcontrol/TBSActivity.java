/*
 * Base activity that records a page name via TBS.Page.create and, only when needTBS is set,
 * reports enter, leave and destroy from onResume, onPause and onDestroy.
 */
package com.alibaba.easytest.perfcontrol;

import android.support.v4.app.FragmentActivity;

import com.taobao.statistic.TBS;

public class TBSActivity extends FragmentActivity {
	protected String mPageName;
	/**
	 * Defaults to false; a subclass must call setNeedTBS(true) before onResume for the enter call
	 * to happen.
	 */
	private boolean needTBS = false;
	
	protected void createPage(String pageName) {
		mPageName = pageName;
		TBS.Page.create(this.getClass().getName(), pageName);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(needTBS){
			TBS.Page.destroy(this.getClass().getName());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(needTBS){
			TBS.Page.leave(this.getClass().getName());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(needTBS){
			TBS.Page.enter(this.getClass().getName());
		}
	}

	public boolean isNeedTBS() {
		return needTBS;
	}

	public void setNeedTBS(boolean needTBS) {
		this.needTBS = needTBS;
	}
}
