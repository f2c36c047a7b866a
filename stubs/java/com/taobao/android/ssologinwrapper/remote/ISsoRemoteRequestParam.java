package com.taobao.android.ssologinwrapper.remote;

/** Stand-in for the single-sign-on wrapper's request parameters, which the app supplies. */
public interface ISsoRemoteRequestParam {
    String getTtid();

    String getImsi();

    String getImei();

    String getDeviceId();

    String getAppKey();

    String getApdid();

    String getServerTime();

    String getUmidToken();
}
