/*
 * A password input box whose text can be switched between masked and plain. It inflates its own
 * layout into the fields inherited from AUInputBox, then wires two icon-font toggle views so that
 * after each click exactly one of them is visible.
 */
package com.ali.user.mobile.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ali.user.mobile.core.dataprovider.DataProviderFactory;
import com.ali.user.mobile.security.ui.R;

/**
 * 可切换明文显示的密码输入框
 */
public class AUPwdInputBox extends AUInputBox {
	
	private TextView showPwd;
	private TextView hidePwd;
	public AUPwdInputBox(Context context) {
		super(context);
	}

	public AUPwdInputBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Fills the inherited views from the password layout. The clear button uses the icon font
	 * loaded from the application's assets.
	 */
	@Override
	protected void inflateLayout(Context content) {
		LayoutInflater inflate = LayoutInflater.from(content);
		inflate.inflate(R.layout.alimember_au_pwdinputbox, this, true);
		mInputContent = (EditText) findViewById(R.id.content);
		mInputName = (TextView) findViewById(R.id.contentName);
		mClearButton = (TextView) findViewById(R.id.clearButton);
		mSpecialFuncImgButton = (ImageButton) findViewById(R.id.specialFuncImgButton);
		Typeface iconfoType = Typeface.createFromAsset(
				DataProviderFactory.getApplicationContext().getAssets(), "alimember_iconfont.ttf");
		mClearButton.setTypeface(iconfoType);
	}

	@Override
	protected void afterInflate() {
		// The parent's setup runs first, then the toggle listeners are attached.
		super.afterInflate();
		showPwdListener();
	}

	private void showPwdListener() {
		Typeface iconfoType = Typeface.createFromAsset(
				DataProviderFactory.getApplicationContext().getAssets(), "alimember_iconfont.ttf");
		hidePwd = (TextView) findViewById(R.id.hidePwd);
		hidePwd.setTypeface(iconfoType);
		showPwd = (TextView) findViewById(R.id.showPwd);
		showPwd.setTypeface(iconfoType);
		showPwd.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // A click on showPwd masks the text and swaps in hidePwd. The hidePwd click below
                // applies HideReturnsTransformationMethod, which shows the characters, and swaps
                // back.
                mInputContent.setTransformationMethod(PasswordTransformationMethod.getInstance());
                showPwd.setVisibility(View.GONE);
                hidePwd.setVisibility(View.VISIBLE);
            }
        });
        hidePwd.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mInputContent.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                hidePwd.setVisibility(View.GONE);
                showPwd.setVisibility(View.VISIBLE);
            }
        });
	}
	
}
