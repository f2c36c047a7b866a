/*
 * Customizes the SDK login fragment by loading its creation bundle with a layout key, an
 * input-method panel flag, a scroller height and a head-image flag, then handing off to the
 * parent's view creation.
 */
package com.ali.user.aliuserlogindemo.data.taobao;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ali.user.mobile.ui.custom.fragment.LoginFragment;

public class TaobaoLoginFragment extends LoginFragment {
	private static final int SCROLLER_HIGHT_NUM = 300;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A fresh bundle lets the settings reach the parent on first creation; on restore they
		// overwrite saved entries under the same keys.
		if(savedInstanceState == null){
			savedInstanceState = new Bundle();
		}
		savedInstanceState.putString("key_fragment_login", "alimember_fragment_login_taobao");
		savedInstanceState.putBoolean("isNeedInputMethodPannel", true);
		savedInstanceState.putInt("scrollerHight", SCROLLER_HIGHT_NUM);
		savedInstanceState.putBoolean("headImage",false);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
