package com.ali.user.mobile.webview;

/** The web page screen as started by the SDK (the generated form of WebViewActivity). */
public class WebViewActivity_ extends WebViewActivity {
}
