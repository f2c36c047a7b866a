package com.alipay.aliusergw;

import android.net.Uri;
import android.text.TextUtils;

import com.ali.user.mobile.api.model.Result;
import com.ali.user.mobile.app.service.ApplyTokenService;
import com.ali.user.mobile.app.service.AsoLoginService;
import com.ali.user.mobile.app.service.BindLoginService;
import com.ali.user.mobile.app.service.UrlFetchService;
import com.ali.user.mobile.app.service.UserLoginService;
import com.ali.user.mobile.login.param.LoginParam;
import com.ali.user.mobile.login.param.LoginValidType;
import com.ali.user.mobile.register.service.UserRegisterService;
import com.ali.user.mobile.rpc.protocol.GwBizResult;
import com.alibaba.fastjson.JSONObject;
import com.alipay.aliusergw.biz.shared.processer.asologin.AsoLoginRes;
import com.alipay.aliusergw.biz.shared.processer.common.vo.H5UrlRes;
import com.alipay.aliusergw.biz.shared.processer.login.UnifyLoginRes;
import com.alipay.aliusergw.biz.shared.processer.register.vo.EmailActivateRes;
import com.alipay.aliusergw.biz.shared.rpc.a.a_2;
import com.alipay.aliusergw.biz.shared.rpc.a.b;
import com.alipay.aliusergw.biz.shared.rpc.a.c;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the sign-in gateway (aliusergw RPC server) that the login SDK calls through
 * BizServiceManager; the real one can't be had. It keeps its accounts in memory and answers from
 * its input: an account it has not seen signs in with any non-empty password, which it then
 * keeps; an account it has seen signs in only with that password. A sign-in gives code "200",
 * nick = account and a fresh sid, auto-login token and single-sign-on token; a refusal gives
 * CODE_REFUSED and a message, which the login page shows. Outside accounts bound with
 * bindAndLogin log in through asoLogin, or through exchangeAppToken and then a login with the
 * scene token it gives; single-sign-on tokens it gave out log in through unifyLoginAppGW; a sid it
 * gave out gets tokens for other apps (applyToken). Of its web pages it gives the find-password
 * page's address (foundH5urls); it serves none (the web view under Robolectric fetches nothing).
 */
public class AliUserGateway implements UserLoginService, BindLoginService, UrlFetchService,
        UserRegisterService, AsoLoginService, ApplyTokenService {

    /** Refused sign-in: wrong or missing password or account. */
    public static final String CODE_REFUSED = "5001";
    /** Refused single-sign-on token (not one this gateway gave out). */
    public static final String CODE_SSO_TOKEN_INVALID = "1002";
    /** asoLogin: no account is bound to the outside account. */
    public static final int CODE_NOT_BOUND = 13034;
    /** foundH5urls: the find-password page's scene and its address (the page is not served here). */
    public static final String SCENE_FOUND_PASSWORD = "foundpassword";
    public static final String FOUND_PASSWORD_URL = "http://passport.example/member/foundpassword.htm";

    private static class Account {
        final String password;
        final String userId;

        Account(String password, String userId) {
            this.password = password;
            this.userId = userId;
        }
    }

    private final Map<String, Account> mAccounts = new ConcurrentHashMap<String, Account>();
    private final Map<String, String> mSsoTokens = new ConcurrentHashMap<String, String>();
    private final Map<String, String> mBindings = new ConcurrentHashMap<String, String>();
    private final Map<String, String> mSceneTokens = new ConcurrentHashMap<String, String>();
    private final Map<String, String> mSids = new ConcurrentHashMap<String, String>();
    private final AtomicLong mNextUserId = new AtomicLong(10001);

    @Override
    public UnifyLoginRes unifyLoginWithTaobaoGW(LoginParam param) {
        if (!TextUtils.isEmpty(param.scene) && !TextUtils.isEmpty(param.token)) {
            String account = mSceneTokens.remove(param.token);
            return account == null ? refused(CODE_REFUSED, "登录已失效，请重新登录") : signedIn(account, false);
        }
        return login(param.loginAccount, param.loginPassword, false);
    }

    @Override
    public UnifyLoginRes unifyLoginWithAlipayGW(LoginParam param) {
        return login(param.loginAccount, param.loginPassword, true);
    }

    @Override
    public UnifyLoginRes unifyLoginAppGW(LoginParam param) {
        String account = param.ssoToken == null || !LoginValidType.WITH_SSOTOKEN.equals(param.validateTpye)
                ? null : mSsoTokens.get(param.ssoToken);
        if (account == null) {
            return refused(CODE_SSO_TOKEN_INVALID, "登录状态已失效，请重新登录");
        }
        return signedIn(account, false);
    }

    @Override
    public GwBizResult<c> bindAndLogin(a_2 request) {
        UnifyLoginRes res = login(request.loginId, request.password, false);
        GwBizResult<c> result = new GwBizResult<c>();
        result.code = Integer.valueOf(res.code);
        result.success = res.success;
        result.message = res.msg;
        if (res.success) {
            if (!TextUtils.isEmpty(request.externalAccount)) {
                mBindings.put(request.externalAccount, request.loginId);
            }
            c value = new c();
            value.havanaId = mAccounts.get(request.loginId).userId;
            value.loginResponse = new c.LoginResponse();
            value.loginResponse.ssotoken = res.ssoToken;
            value.loginResponse.data = res.data;
            value.loginResponse.taobaoNick = res.taobaoNick;
            result.returnValue = value;
        }
        return result;
    }

    @Override
    public GwBizResult<b> asoLogin(String accountId) {
        GwBizResult<b> result = new GwBizResult<b>();
        String account = accountId == null ? null : mBindings.get(accountId);
        if (account == null) {
            result.code = CODE_NOT_BOUND;
            result.message = "该账号未绑定";
            return result;
        }
        UnifyLoginRes res = signedIn(account, false);
        JSONObject session = JSONObject.parseObject(res.data);
        JSONObject data = new JSONObject();
        data.put("sid", session.getString("sid"));
        data.put("autoLoginToken", session.getString("autoLoginToken"));
        data.put("havanaSsoToken", res.ssoToken);
        result.code = 200;
        result.success = true;
        result.returnValue = new b();
        result.returnValue.data = data.toJSONString();
        result.returnValue.taobaoNick = account;
        return result;
    }

    @Override
    public AsoLoginRes exchangeAppToken(String appToken) {
        String account = appToken == null ? null : mBindings.get(appToken);
        if (account == null) {
            return null;
        }
        AsoLoginRes res = new AsoLoginRes();
        res.scene = "aso";
        res.token = UUID.randomUUID().toString();
        mSceneTokens.put(res.token, account);
        return res;
    }

    @Override
    public Result<String> applyToken(String appKey, String ttid, String sid) {
        Result<String> result = new Result<String>();
        if (sid == null || !mSids.containsKey(sid)) {
            result.code = "SESSION_INVALID";
            result.message = "请先登录";
            return result;
        }
        result.success = true;
        result.code = "200";
        result.returnValue = UUID.randomUUID().toString();
        return result;
    }

    @Override
    public H5UrlRes foundH5urls(String scene, String envData) {
        H5UrlRes res = new H5UrlRes();
        if (SCENE_FOUND_PASSWORD.equals(scene)) {
            res.resultStatus = 1000;
            res.h5Url = FOUND_PASSWORD_URL;
        } else {
            res.memo = "暂无此页面：" + scene;
        }
        return res;
    }

    @Override
    public EmailActivateRes verifyEmailAndVerification(String token, String url) {
        EmailActivateRes res = new EmailActivateRes();
        res.email = url == null ? null : Uri.parse(url).getQueryParameter("email");
        if (TextUtils.isEmpty(res.email)) {
            res.resultStatus = 3010;
            res.memo = "激活链接无效，请重新注册";
        } else if (mAccounts.containsKey(res.email)) {
            res.resultStatus = 3011;
            res.memo = "该账号已注册，请直接登录";
        } else {
            res.resultStatus = 200;
            res.token = UUID.randomUUID().toString();
        }
        return res;
    }

    private UnifyLoginRes login(String account, String password, boolean alipay) {
        if (TextUtils.isEmpty(account)) {
            return refused(CODE_REFUSED, "请输入账号");
        }
        if (TextUtils.isEmpty(password)) {
            return refused(CODE_REFUSED, "请输入密码");
        }
        Account known = mAccounts.get(account);
        if (known == null) {
            Account fresh = new Account(password, String.valueOf(mNextUserId.getAndIncrement()));
            known = mAccounts.putIfAbsent(account, fresh);
            if (known == null) {
                known = fresh;
            }
        }
        if (!known.password.equals(password)) {
            UnifyLoginRes res = refused(CODE_REFUSED, "账号或密码错误");
            res.tbLoginId = account;
            return res;
        }
        return signedIn(account, alipay);
    }

    private UnifyLoginRes signedIn(String account, boolean alipay) {
        UnifyLoginRes res = new UnifyLoginRes();
        res.success = true;
        res.code = "200";
        res.msg = "登录成功";
        res.taobaoNick = account;
        if (alipay) {
            res.alipayLoginId = account;
        } else {
            res.tbLoginId = account;
        }
        res.ssoToken = UUID.randomUUID().toString();
        mSsoTokens.put(res.ssoToken, account);
        long now = System.currentTimeMillis() / 1000;
        String sid = UUID.randomUUID().toString();
        mSids.put(sid, account);
        JSONObject data = new JSONObject();
        data.put("sid", sid);
        String autoLoginToken = UUID.randomUUID().toString();
        // the mtop gateway's auto-login API takes this token for this user
        gateway.MtopGateway.acceptAutoLoginToken(autoLoginToken, mAccounts.get(account).userId, account, sid, res.ssoToken);
        data.put("autoLoginToken", autoLoginToken);
        data.put("ssoToken", res.ssoToken);
        data.put("nick", account);
        data.put("userId", mAccounts.get(account).userId);
        data.put("logintime", now);
        data.put("expires", now + 24 * 60 * 60);
        res.data = data.toJSONString();
        return res;
    }

    private static UnifyLoginRes refused(String code, String msg) {
        UnifyLoginRes res = new UnifyLoginRes();
        res.code = code;
        res.msg = msg;
        return res;
    }
}
