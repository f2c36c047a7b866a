package com.ali.user.mobile.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ali.user.mobile.base.BaseFragmentActivity;
import com.ali.user.mobile.ui.widget.AUTitleBar;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;

/**
 * The SDK's web page screen: loads extra "UrlKey" under a title bar (the page's title while
 * allowReadTitle). Subclasses take over page links in overrideUrlLoading. A login observer closes
 * once a login succeeds. Extra "token" is the page's context token. An AndroidAnnotations screen:
 * it is started as WebViewActivity_, which sets the layout after onCreate and then runs the
 * {@literal @}AfterViews methods.
 */
@EActivity(resName = "alimember_activity_webview")
public class WebViewActivity extends BaseFragmentActivity {

    /** The query parameters of a link by which a page talks to the app. */
    private static final String[] BRIDGE_PARAMS = {"_ap_action", "action", "setNick", "title"};

    protected boolean isLoginObserver;
    protected boolean mNick;
    protected boolean allowReadTitle = true;
    @ViewById(resName = "alimember_webview_titlebar")
    protected AUTitleBar mAPTitleBar;
    @ViewById(resName = "alimember_webview")
    protected WebView mWebView;
    protected String mToken;

    private final BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mToken = getIntent().getStringExtra("token");
        if (isLoginObserver) {
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mLoginReceiver,
                    new IntentFilter("com.ali.user.sdk.login.SUCCESS"));
        }
    }

    /** Sets up the page once the layout is in, then loads it. */
    @AfterViews
    protected void initWebView() {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return overrideUrlLoading(view, url);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (allowReadTitle) {
                    mAPTitleBar.setTitleText(title);
                }
            }
        });
        String url = getIntent().getStringExtra("UrlKey");
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }
    }

    /** The title bar's back button closes the screen. */
    @AfterViews
    protected void initBackButton() {
        mAPTitleBar.setBackButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /** @return true when the link was handled here; by default the page loads it */
    protected boolean overrideUrlLoading(WebView view, String url) {
        return false;
    }

    /** Whether the link is a page talking to the app (it carries one of BRIDGE_PARAMS). */
    protected boolean checkWebviewBridge(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        for (String param : BRIDGE_PARAMS) {
            if (uri.isHierarchical() && uri.getQueryParameter(param) != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (isLoginObserver) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mLoginReceiver);
        }
        super.onDestroy();
    }
}
