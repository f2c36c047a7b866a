package com.ali.user.mobile.ui.widget;

/** Whether a check code went out. */
public interface SendResultCallback {
    void onSuccess();

    void onFail();
}
