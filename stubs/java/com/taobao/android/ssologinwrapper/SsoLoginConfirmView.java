package com.taobao.android.ssologinwrapper;

import android.content.Context;
import android.widget.FrameLayout;

/** Stand-in for the single-sign-on wrapper's "log in as ..." confirm view. */
public class SsoLoginConfirmView extends FrameLayout {
    public SsoLoginConfirmView(Context context) {
        super(context);
    }
}
