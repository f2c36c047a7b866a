package com.ali.user.mobile.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** Shows an account that can't be changed on this page. */
public class AUAccountTextView extends TextView {

    public AUAccountTextView(Context context) {
        super(context);
    }

    public AUAccountTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAccountText(String account) {
        setText(account);
    }
}
