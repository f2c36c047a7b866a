package com.ali.user.mobile.ui.widget;

/** Sends a check code when the user asks for one; reports through the result callback. */
public interface OnSendCallback {
    void onSend(SendResultCallback resultCallback);
}
