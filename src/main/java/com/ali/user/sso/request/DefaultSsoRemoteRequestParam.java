/*
 * Supplies the SSO wrapper with the app and device identifiers it puts in its remote requests.
 * Every getter reads its value again on each call from the data provider, DeviceInfo or AppInfo,
 * so nothing is cached here.
 */
package com.ali.user.sso.request;

import com.ali.user.mobile.core.dataprovider.DataProviderFactory;
import com.ali.user.mobile.core.info.AppInfo;
import com.ali.user.mobile.core.info.DeviceInfo;
import com.taobao.android.ssologinwrapper.remote.ISsoRemoteRequestParam;

public class DefaultSsoRemoteRequestParam implements ISsoRemoteRequestParam {
    @Override
    public String getTtid() {
        return DataProviderFactory.getDataProvider().getTTID();
    }

    @Override
    public String getImsi() {
        return DeviceInfo.getImsi();
    }

    @Override
    public String getImei() {
        return DeviceInfo.getImei();
    }

    @Override
    public String getDeviceId() {
        return DataProviderFactory.getDataProvider().getDeviceId();
    }

    @Override
    public String getAppKey() {
        return DataProviderFactory.getDataProvider().getAppkey();
    }

    @Override
    public String getApdid() {
        return AppInfo.getInstance().getApdid();
    }

    @Override
    public String getServerTime() {
        // Reports the device clock in whole seconds as a decimal string, truncating by integer
        // division: 12345678 ms gives "12345".
        return System.currentTimeMillis() / 1000 + "";
    }

    @Override
    public String getUmidToken() {
        return AppInfo.getInstance().getUmid();
    }
}
