package com.ali.user.mobile.login.biz;

import android.content.Context;

import com.ali.user.mobile.login.param.LoginParam;
import com.ali.user.mobile.register.param.RegistParam;

/** What a login page asks of its business object. */
public interface ILoginBusiness {

    void reloadCheckCode();

    void login(LoginParam param);

    void toForgetPassword(Context context);

    void toRegist(Context context, RegistParam param);
}
