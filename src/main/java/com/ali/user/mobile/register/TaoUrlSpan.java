package com.ali.user.mobile.register;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.ali.user.mobile.webview.WebViewActivity_;

/** A link in a text that opens its page in the SDK's web view. */
public class TaoUrlSpan extends ClickableSpan {

    private final String mUrl;

    public TaoUrlSpan(String url) {
        mUrl = url;
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(widget.getContext(), WebViewActivity_.class);
        intent.putExtra("UrlKey", mUrl);
        widget.getContext().startActivity(intent);
    }
}
