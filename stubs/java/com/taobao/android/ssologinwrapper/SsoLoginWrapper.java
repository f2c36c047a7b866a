package com.taobao.android.ssologinwrapper;

import android.accounts.AuthenticatorException;
import android.content.Context;

import com.taobao.android.sso.SsoManager;
import com.taobao.android.sso.SsoStatesChangedListener;
import com.taobao.android.ssologinwrapper.remote.ISsoRemoteRequestParam;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the single-sign-on wrapper, which logs in with an account that another of the
 * maker's apps on the device shares. No such app is on this host, so no account is ever shared:
 * a login reports failure (and the caller falls back to its own login page), sharing and logging
 * out a shared account have nothing to act on.
 */
public class SsoLoginWrapper {
    /** The code a login reports when no app shares an account. */
    public static final String NO_SHARED_ACCOUNT = "no_shared_account";

    private final Context mContext;
    private final ISsoRemoteRequestParam mParam;
    private final List<SsoStatesChangedListener> mListeners = new ArrayList<SsoStatesChangedListener>();

    public SsoLoginWrapper(Context context, ISsoRemoteRequestParam param) {
        mContext = context;
        mParam = param;
    }

    public String taobaoAccountType() {
        return "com.taobao.sso";
    }

    public void regSsoStateListener(SsoStatesChangedListener listener) {
        mListeners.add(listener);
    }

    public void loginWithType(String accountType, boolean showConfirmPage, Context uiContext,
            SsoLoginResultListener listener) throws SsoManager.UnauthorizedAccessException,
            AuthenticatorException, CertificateException, IOException {
        listener.onFailedResult(NO_SHARED_ACCOUNT);
    }

    public void shareSsoToken(String ssoToken, String nick, String headPicLink, String accountType)
            throws SsoManager.UnauthorizedAccessException, AuthenticatorException {
    }

    public void logout(String nick, String accountType)
            throws SsoManager.UnauthorizedAccessException, AuthenticatorException, IOException {
    }
}
