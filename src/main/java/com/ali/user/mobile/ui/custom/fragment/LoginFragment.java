/*
 * Runs a login screen as an abstract fragment: it collects an account, password and optional check
 * code, fills them into a shared LoginParam, and hands that to a LoginBusiness built with this
 * fragment's result listener. Saved login history is read and deleted on BackgroundExecutor
 * threads, and the results are posted back to the main-thread handler to fill the account
 * drop-down. A history account is shown masked, so the isDropdownAccount flag together with
 * mCurrentSelectedAccount decides whether the real account comes from the selection or from the
 * typed text. The hosting activity must be a LoginActivity, and onAttach must run before onCreate
 * because initService uses mAttachedActivity.
 */
package com.ali.user.mobile.ui.custom.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.user.mobile.base.BaseFragmentActivity;
import com.ali.user.mobile.core.dataprovider.DataProviderFactory;
import com.ali.user.mobile.core.dataprovider.DefaultAppProvider;
import com.ali.user.mobile.core.info.AppInfo;
import com.ali.user.mobile.core.thread.BackgroundExecutor;
import com.ali.user.mobile.core.thread.MainThreadExecutor;
import com.ali.user.mobile.core.util.ResourceUtil;
import com.ali.user.mobile.db.LoginHistoryOperater;
import com.ali.user.mobile.login.LoginType;
import com.ali.user.mobile.login.biz.LoginBusiness;
import com.ali.user.mobile.login.data.RDSWraper;
import com.ali.user.mobile.login.filter.LoginResultFilter;
import com.ali.user.mobile.login.history.LoginHistory;
import com.ali.user.mobile.login.param.LoginParam;
import com.ali.user.mobile.login.param.LoginValidType;
import com.ali.user.mobile.login.ui.adapter.LoginHistoryAdapter;
import com.ali.user.mobile.security.ui.R;
import com.ali.user.mobile.ui.custom.BaseFragment;
import com.ali.user.mobile.ui.custom.activity.LoginActivity;
import com.ali.user.mobile.ui.widget.AUAutoCompleteTextView;
import com.ali.user.mobile.ui.widget.AUCheckCodeGetter;
import com.ali.user.mobile.ui.widget.AUInputBox;
import com.ali.user.mobile.ui.widget.AUTitleBar;
import com.ali.user.mobile.ui.widget.ScrollListener;
import com.ali.user.mobile.ui.widget.validator.EditTextHasNullChecker;
import com.ali.user.mobile.utils.AccountUtil;
import com.ali.user.mobile.utils.DrawableUtil;
import com.ali.user.mobile.utils.MonitorUtil;
import com.ali.user.mobile.utils.SecurityUtil;
import com.ali.user.mobile.utils.StringUtil;
import com.alipay.aliusergw.biz.shared.processer.login.UnifyLoginRes;
import com.taobao.statistic.TBS;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 *
 * 登录UI页模版
 *
 * </pre>
 */
abstract public class LoginFragment extends BaseFragment {


    /**
     * Found in the hosting activity's layout rather than the fragment's own view, and passed to
     * RDSWraper as a background view.
     */
    private View                        mScreenContainers;
    /** 标题栏 */
    private AUTitleBar                  mTitleBar;
    /**
     * Scrolled by setScrollerHight and also registered with RDSWraper as a background view.
     */
    private View                        mViewContainers;
    /** 账号输入框, 历史账号列表 */
    private AUAutoCompleteTextView      mAccountCompleteTextView;
    /** 登录按钮 */
    private Button                      mLoginButton;
    /**
     * Hidden whenever the account text changes or cleanData runs, and shown again by
     * onCheckCodeRefresh.
     */
    private AUCheckCodeGetter           mLoginCheckCodeGetter;
    /** 密码输入框 */
    private AUInputBox                  mPasswordInputBox;
    private TextView                    mRegistView;                                //注册
    private TextView                    mFindPwdView;                               //忘记密码
    /**
     * 账号输入框和登录按钮验证
     */
    private EditTextHasNullChecker      mHasNullChecker                 = new EditTextHasNullChecker();
    /** 登录按钮点击事件监听 */
    private LoginClickListener          loginClickListener              = new LoginClickListener();
    /** 登录结果监听 */
    private LoginResultListener         loginResultListener             = new LoginResultListener();
    /** 历史账号长按监听 */
    private LoginHistoryListener        loginHistoryListener            = new LoginHistoryListener();
    /** 验证码刷新监听 */
    private LoginCheckcodeListener      checkcodeListener               = new LoginCheckcodeListener();
    /** 登录Business 管理器 */
    private LoginBusiness               mLoginBusinessManager;
    /** 登录接口参数 */
    private LoginParam                  mLoginParam                     = new LoginParam();
    /** 历史账号列表数据管理 */
    private LoginHistoryOperater        mHistoryOperatorManager;
    /** 历史账号列表展示用 */
    private LoginHistoryAdapter<LoginHistory> mLoginHistoryAdapter;
    /** 当前选定历史账号 */
    private String                      mCurrentSelectedAccount;
    /** 是否下拉列表选择当前选定历史账号 */
    private boolean                     isDropdownAccount;
    /** 获取历史账号列表数据 */
    private List<LoginHistory>          loginHistoryList;
    /** 防止界面阻塞。update ui线程Handler */
    private Handler                     handler                         = new Handler(Looper.getMainLooper());
    /** 频道rendering Time */
    public long                         mRenderStartTime;
    /** 程序发送重新登录时接收回调 */
    private ReLoginRecevier             reLoginRecevier;
    /** 控制是否需要直接拉起键盘 */
    private boolean                     isNeedInputMethodPannel         = true;

    /**
     * Vertical offset that setScrollerHight scrolls mViewContainers to; it is 0 unless restored
     * from saved state.
     */
    private int                         scrollerHight                   = 0;
    /** 控制是否需要显示用户头像 */
    private boolean                     isNeedHeadImage                 = false;

    /** 头像图片 */
    private ImageView                   mHeadImage;
    /** 头像图片地址 */
    private String                      mCheckCodeUrl;


    /**
     * Both casts require the host to be a LoginActivity that is also a BaseFragmentActivity; any
     * other host throws ClassCastException here.
     */
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        mAttachedActivity = (BaseFragmentActivity) activity;
        mScreenContainers = ((LoginActivity) activity).findViewById(R.id.loginContainer);
    }

    @Override
    public final void onCreate(Bundle extras) {
        super.onCreate(extras);
        // Depends on mAttachedActivity, which onAttach has already set by the time onCreate runs.
        initService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        String currentFragmentName = null;
        // With no saved state, the defaults stay: keyboard shown, no scroll offset, head image
        // hidden, and the default layout name.
        if (null != savedInstanceState) {
            currentFragmentName = savedInstanceState.getString("key_fragment_login");
            isNeedInputMethodPannel = savedInstanceState.getBoolean("isNeedInputMethodPannel");
            scrollerHight = savedInstanceState.getInt("scrollerHight");
            isNeedHeadImage = savedInstanceState.getBoolean("headImage");
        }
        // A saved "key_fragment_login" value selects a different layout resource by name; a blank
        // or missing value falls back to the default login layout.
        View RootView = inflater.inflate(
            ResourceUtil.getLayoutId(StringUtil.isBlank(currentFragmentName) ? "alimember_fragment_login" : currentFragmentName),
            container, false);

        // initView must come first because initListener and initRds use the views it finds.
        initView(RootView);
        initListener();
        initRds();

        mPasswordInputBox.addScrollListenerTextWatcher(new ScrollListener() {
            @Override
            public void scroll() {
                setScrollerHight();
            }
        });

        // Returning false lets the touch still reach the password field, so focus and the cursor
        // behave normally while the scroll is scheduled.
        mPasswordInputBox.setEditTextOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setScrollerHight();
                return false;
            }
        });

        return RootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissProgress();
        // Closes the history store and releases the business object created in initService; the
        // receiver is unregistered only once and the field is nulled so a repeat call skips it.
        mHistoryOperatorManager.close();
        mLoginBusinessManager.release();
        if(null != reLoginRecevier){
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                .getInstance(DataProviderFactory.getApplicationContext());
            localBroadcastManager.unregisterReceiver(reLoginRecevier);
            reLoginRecevier = null;
        }
    }

    /**
     * 初始化服务
     */
    private void initService() {
        // The business object reports results and check-code images back through
        // loginResultListener.
        mLoginBusinessManager = new LoginBusiness(mAttachedActivity, LoginType.TAOBAO_ACCOUNT, loginResultListener);
        mHistoryOperatorManager = new LoginHistoryOperater();
        reLoginRecevier = new ReLoginRecevier();
        IntentFilter filer = new IntentFilter();
        filer.addAction("reLogin");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
            .getInstance(DataProviderFactory.getApplicationContext());
        // Registered on the application-level LocalBroadcastManager, so it receives "reLogin"
        // broadcasts until onDestroy unregisters it.
        localBroadcastManager.registerReceiver(reLoginRecevier, filer);
    }

    private void initView(View RootView) {

        mTitleBar = (AUTitleBar) ResourceUtil.findViewById(RootView, "titlebar");
        mViewContainers = ResourceUtil.findViewById(RootView, "viewContainers");
        mAccountCompleteTextView = (AUAutoCompleteTextView) ResourceUtil.findViewById(RootView, "accountInput");
        mPasswordInputBox = (AUInputBox) ResourceUtil.findViewById(RootView, "passwordInput");
        mLoginCheckCodeGetter = (AUCheckCodeGetter) ResourceUtil.findViewById(RootView, "checkCodeGetter");
        mLoginButton = (Button) ResourceUtil.findViewById(RootView, "loginButton");
        mRegistView = (TextView) ResourceUtil.findViewById(RootView, "linkRegister");
        mFindPwdView = (TextView) ResourceUtil.findViewById(RootView, "linkFindPwd");
        mHeadImage = (ImageView) ResourceUtil.findViewById(RootView,"headImage");

        // The head image starts hidden unless the restored "headImage" flag turns it on;
        // loadHeadImg also does nothing while that flag is false.
        if (isNeedHeadImage) {
            mHeadImage.setVisibility(View.VISIBLE);
        }


    }

    private void initListener() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A LoginParam passed in the arguments replaces the empty default, and a preset
            // loginAccount in it changes how updateRecentList fills the account field.
            if (arguments.get("key_loginParam") != null) {
                mLoginParam = (LoginParam) arguments.get("key_loginParam");
            }
            mLoginBusinessManager.isFromRegist = arguments.getBoolean("from_register");
            mRenderStartTime = arguments.getLong("startTime");
        }
        // Falls back to now when no start time was passed, so the load time reported below is
        // never negative; for example, a startTime 350 ms in the past reports 350.
        if (mRenderStartTime <= 0) {
            mRenderStartTime = System.currentTimeMillis();
        }
        mTitleBar.setBackButtonListener(loginClickListener);

        mAccountCompleteTextView.setCleanButtonOnClickListener(loginClickListener);
        mAccountCompleteTextView.getDownArrowView().setOnClickListener(loginClickListener);
        mLoginCheckCodeGetter.setCheckCallback(checkcodeListener);
        mLoginButton.setOnClickListener(loginClickListener);
        mFindPwdView.setOnClickListener(loginClickListener);
        mRegistView.setOnClickListener(loginClickListener);
        initNullChecker();

        // The account field's drop-down lists the history entries and starts filtering after one
        // typed character.
        mAccountCompleteTextView.getInputView().setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mAccountCompleteTextView.getInputView().setDropDownBackgroundResource(R.drawable.alimember_history_user_down);
        mAccountCompleteTextView.getInputView().setThreshold(1);

        mAccountCompleteTextView.getInputView().addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence ss, int start, int count, int after) {
                // Any edit to the account drops the current check code id and value and hides the
                // check-code row; it reappears only after onCheckCodeRefresh.
                mLoginParam.checkCodeId = null;
                mLoginParam.checkCode = null;
                mLoginCheckCodeGetter.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable ss) {

                // When the field holds a history account set by code, any edit first updates the
                // head image by matching the text against history entries, then resets the
                // selection and clears the whole field, so a masked account cannot be partly
                // edited.
                if (isDropdownAccount) {
                    if (ss.length() > 1) {
                        // For each non-matching entry before a match, the default head image is
                        // set; the loop stops at the matching entry and loads its image.
                        for (LoginHistory history : loginHistoryList) {
                            if (ss.toString().equals(history.loginAccount)) {
                                mCheckCodeUrl = history.headImg;
                                loadHeadImg();
                                break;
                            } else {
                                setHeadImg(ResourceUtil.findDrawableById("alimember_account_headimage"));
                            }
                        }
                    }

                    isDropdownAccount = false;
                    mCurrentSelectedAccount = "";

                    // clear() runs this listener again, but isDropdownAccount is already false, so
                    // the second pass does nothing.
                    ss.clear();
                }

            }
        });
        // Reset before the history loads so that updateRecentList treats the field as not holding
        // a selected entry.
        isDropdownAccount = false;
        readRecentHistory();

        mAccountCompleteTextView.getInputView().setInputType(32);
        // The find-password link is hidden only when the provider is a DefaultAppProvider that
        // reports a degraded find-password state.
        if (DataProviderFactory.getDataProvider() instanceof DefaultAppProvider) {
            if (((DefaultAppProvider) DataProviderFactory.getDataProvider()).isFindPWDDegrade()) {
                mFindPwdView.setVisibility(View.GONE);
            }
        }

        TBS.Ext.commitEvent("Page_Login", 65178,
            "load", (System.currentTimeMillis() - mRenderStartTime), "", new String[] { "" });
        //通知登录页已打开
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
            .getInstance(mAttachedActivity.getApplicationContext());
        // Tells local listeners that the login page has opened; this is sent once per view
        // creation.
        localBroadcastManager.sendBroadcast(new Intent("com.ali.user.sdk.login.OPEN"));
    }

    private void initNullChecker() {
        // The account, password and check-code fields are each both registered with
        // mHasNullChecker and watched by it, and mLoginButton is the button it controls.
        mHasNullChecker.addNeedEnabledButton(mLoginButton);
        mHasNullChecker.addNeedCheckView(mAccountCompleteTextView.getInputView());
        mAccountCompleteTextView.getInputView().addTextChangedListener(mHasNullChecker);
        mHasNullChecker.addNeedCheckView(mPasswordInputBox.getEtContent());
        mPasswordInputBox.getEtContent().addTextChangedListener(mHasNullChecker);
        mLoginCheckCodeGetter.getCheckCodeInput().getEtContent().addTextChangedListener(mHasNullChecker);
        mHasNullChecker.addNeedCheckView(mLoginCheckCodeGetter.getCheckCodeInput().getEtContent());
    }

    private void initRds() {
        List<EditText> editTextViews = new ArrayList<EditText>();
        editTextViews.add(mAccountCompleteTextView.getInputView());

        List<View> clickableViews = new ArrayList<View>();
        clickableViews.add(mAccountCompleteTextView.getInputView());
        clickableViews.add(mLoginButton);

        List<View> bgViews = new ArrayList<View>();
        bgViews.add(mScreenContainers);
        bgViews.add(mViewContainers);
        // Registers one text field, two clickable views and the two container views with
        // RDSWraper; updateRds later sets the page context with the account.
        RDSWraper.initObserveViews(editTextViews, clickableViews, bgViews);
    }

    /**
     * 更新rds
     * update RDS
     */
    private final void updateRds(final String account, final String actionType, final String pageEvent) {
        RDSWraper.initPage(mAttachedActivity, account, actionType, pageEvent);
    }

    /**
     * 读取最近登录账号历史记录
     * 
     */
    private void readRecentHistory() {
        // The database read runs off the main thread, and setRecentList then moves the UI work
        // back to the main thread through handler.
        BackgroundExecutor.execute(new Runnable() {
            public void run() {
                // loginHistoryList is written here on a background thread and read on the main
                // thread by the posted runnables and the text watcher.
                loginHistoryList = mHistoryOperatorManager.getHistoryList("taobao");
                setRecentList();
            }
        });
    }

    private void setRecentList() {
        handler.post(new Runnable() {
            public void run() {
                // A new adapter is built on each load; its long-click and click listeners handle
                // deleting and choosing entries.
                mLoginHistoryAdapter = new LoginHistoryAdapter<LoginHistory>(mAttachedActivity, loginHistoryListener,
                    loginClickListener, loginHistoryList);
                mAccountCompleteTextView.getInputView().setAdapter(mLoginHistoryAdapter);
                updateRecentList();
                // Runs after updateRecentList so the account it may have just selected is passed
                // to RDSWraper.
                updateRds(mCurrentSelectedAccount, "taobao", "login");
            }
        });
    }

    private void updateRecentList() {

        // The drop-down arrow is shown only when there is at least one history entry; INVISIBLE
        // keeps its layout space.
        boolean doSize = loginHistoryList != null && loginHistoryList.size() > 0;
        mAccountCompleteTextView.getDownArrowView().setVisibility(doSize ? View.VISIBLE : View.INVISIBLE);

        // With no preset account, the field is filled from history only when it is empty or
        // already shows a selected entry; text the user typed is left untouched.
        if (null == mLoginParam || TextUtils.isEmpty(mLoginParam.loginAccount)) {
            String text = mAccountCompleteTextView.getInputView().getText().toString();
            if (isDropdownAccount || TextUtils.isEmpty(text)) {
                isDropdownAccount = false;
                if (doSize) {

                    // The first entry in the list is used as the default account, shown masked by
                    // AccountUtil.hideAccount while the unmasked value is kept in
                    // mCurrentSelectedAccount.
                    LoginHistory loginHistory = loginHistoryList.get(0);
                    if (loginHistory != null) {
                        mCurrentSelectedAccount = loginHistory.loginAccount;

                        initAccount(AccountUtil.hideAccount(mCurrentSelectedAccount));

                        // Set only after initAccount has put the text in, so the text watcher does
                        // not clear the text just set, and getAccount will now return the unmasked
                        // account.
                        isDropdownAccount = true;
                        if (isNeedInputMethodPannel) {
                            showInputMethodPannel(mPasswordInputBox.getEtContent());
                        }

                        mCheckCodeUrl = loginHistory.headImg;
                        loadHeadImg();
                    }

                } else {
                    mAccountCompleteTextView.getInputView().setText(null);
                    if (isNeedInputMethodPannel) {
                        showInputMethodPannel(mAccountCompleteTextView.getInputView());
                    }
                }
            }

        } else {

            // A preset account from LoginParam is shown unmasked and typed text is used as is, so
            // the selection flag is off.
            isDropdownAccount = false;
            // 获取账户
            mCurrentSelectedAccount = mLoginParam.loginAccount;
            initAccount(mCurrentSelectedAccount);

            // Without a token, either the password field is focused for input, or, when the
            // keyboard is not wanted, login starts at once with whatever password and check code
            // the fields hold; with a token, nothing further happens here.
            if (TextUtils.isEmpty(mLoginParam.token)) {
                if (isNeedInputMethodPannel) {
                    showInputMethodPannel(mPasswordInputBox.getEtContent());
                } else {
                    getLoginParams(mLoginParam);
                    mLoginBusinessManager.login(mLoginParam);
                }
            }
        }

    }

    private void initAccount(String name) {
        // Raising the threshold to Integer.MAX_VALUE while setting the text stops the drop-down
        // from filtering and popping up; the saved threshold is restored afterwards.
        int threshold = mAccountCompleteTextView.getInputView().getThreshold();
        mAccountCompleteTextView.getInputView().setThreshold(Integer.MAX_VALUE);
        mAccountCompleteTextView.getInputView().requestFocus();
        if (!TextUtils.isEmpty(name)) {
            mAccountCompleteTextView.getInputView().setText(name);
            mAccountCompleteTextView.getInputView().setSelection(name.length());
        }
        mAccountCompleteTextView.getInputView().setThreshold(threshold);
    }

    /**
     * 获取输入的密码，以及账号，构造 loginParam
     * 
     * @param loginParam
     */
    private void getLoginParams(LoginParam loginParam) {
        // Shows the progress dialog before the request; onDestroy dismisses it if it is still
        // shown.
        showProgress("登录中...");
        loginParam.loginAccount = getAccount();
        loginParam.loginPassword = mPasswordInputBox.getEtContent().getText().toString();
        // Password validation is the default, and it switches to check-code validation whenever
        // the param carries a non-empty scene.
        loginParam.validateTpye = LoginValidType.WITH_PWD;
        loginParam.loginType = LoginType.TAOBAO_ACCOUNT.getType();
        if (!TextUtils.isEmpty(loginParam.scene)) {
            loginParam.validateTpye = LoginValidType.WITH_CHECK;
        }
        loginParam.tid = AppInfo.getInstance().getTid();

        SecurityUtil.startAntiTrojan(getAccount(), mAttachedActivity.getApplicationContext());
        // Takes the check-code text even when the check-code row is hidden, in which case it is
        // usually the empty string.
        loginParam.checkCode = mLoginCheckCodeGetter.getCheckCodeInput().getEtContent().getText().toString();
    }

    private String getAccount() {
        // When a history entry is selected, the field shows a masked account, so the real one
        // comes from mCurrentSelectedAccount.
        return isDropdownAccount ? mCurrentSelectedAccount : mAccountCompleteTextView.getInputView().getText()
            .toString();
    }

    private class LoginResultListener implements LoginResultFilter {
        public void onSuccess(UnifyLoginRes loginResult) {
        }

        public void onError(UnifyLoginRes fasLoginbizResult) {
        }

        /**
         * The row is shown even when no drawable arrives, the refresh animation stops, and the
         * button state is re-checked now that the check-code field is visible.
         */
        public void onCheckCodeRefresh(Drawable bytes) {
            if (null != bytes) {
                mLoginCheckCodeGetter.setCheckCodeImg(bytes);
            }
            mLoginCheckCodeGetter.setVisibility(View.VISIBLE);
            mLoginCheckCodeGetter.stopAnimation();
            mHasNullChecker.validate();

        }

    }

    /**
     * [历史账号长按删除] 类
     */
    private class LoginHistoryListener implements View.OnLongClickListener {

        /**
         * The list item's tag must hold its LoginHistory; returning true consumes the long press
         * so it does not also count as a click.
         */
        public boolean onLongClick(final View view) {

            alert(
                "",
                "您确认删除此历史记录?",
                "确定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        LoginHistory history = (LoginHistory) view.getTag();
                        // Deletion runs only when the user confirms; "取消" closes the dialog
                        // without a listener.
                        deleteAccount(history);
                        MonitorUtil.writeLog("delete", "loginAccountSelectView", null, mAttachedActivity);
                    }
                }, "取消", null);

            return true;
        }
    }

    /**
     * [刷新验证码] 类
     */
    private class LoginCheckcodeListener implements AUCheckCodeGetter.CheckCodeGetCallback {
        /**
         * LoginBusiness was created with loginResultListener, whose onCheckCodeRefresh shows
         * check-code images.
         */
        public void onRefresh() {
            TBS.Page.buttonClicked("Button_refreshCode");
            mLoginBusinessManager.reloadCheckCode();
        }

    }

    /**
     * 历史账号item点击事件
     */
    private void onAccountItemClick(View view) {

        // Restores the normal one-character threshold after the arrow click lowered it to list
        // every entry.
        mAccountCompleteTextView.getInputView().setThreshold(1);

        LoginHistory tag = (LoginHistory) view.getTag();
        String hideAcount = AccountUtil.hideAccount(tag.loginAccount);
        mCheckCodeUrl = tag.headImg;
        loadHeadImg();
        // Picking a different account clears the password; picking the same account again keeps
        // it.
        if (TextUtils.isEmpty(mCurrentSelectedAccount) || !mCurrentSelectedAccount.equals(tag.loginAccount)) {
            mCurrentSelectedAccount = tag.loginAccount;
            mPasswordInputBox.getEtContent().setText(null);
        }
        // Turned off before setText so the text watcher keeps the masked text, then turned on
        // afterwards so getAccount returns tag.loginAccount instead of the masked text.
        isDropdownAccount = false;

        if (!TextUtils.isEmpty(hideAcount)) {
            mAccountCompleteTextView.getInputView().setText(hideAcount);
            mAccountCompleteTextView.getInputView().setSelection(hideAcount.length());
        }
        mAccountCompleteTextView.getInputView().requestFocus();
        isDropdownAccount = true;
        mAccountCompleteTextView.getInputView().dismissDropDown();

    }

    /**
     * [登录，注册按钮 ]类
     */
    private class LoginClickListener implements View.OnClickListener {

        public void onClick(View v) {

            int id = v.getId();
            // Login, register and find-password views are matched by resource name through
            // ResourceUtil, and the remaining views by R.id constants.
            if (id == ResourceUtil.getViewId("loginButton")) {
                TBS.Page.buttonClicked("Button_login");
                // The click time is stored on the business object and an "Event_LoginCost" event
                // is started before the request is sent.
                mLoginBusinessManager.mClickStartTime = System.currentTimeMillis();
                TBS.Ext.commitEventBegin("Event_LoginCost", null);
                //关闭键盘
                closeInputMethod(mLoginButton);

                //获取登录参数，
                getLoginParams(mLoginParam);
                //开始登录
                mLoginBusinessManager.login(mLoginParam);

                MonitorUtil.writeLog("login", "loginAccountInputView", getAccount(), mAttachedActivity);
            } else if (id == ResourceUtil.getViewId("linkRegister")) {
                TBS.Page.buttonClicked("Button_Reg");
                mLoginBusinessManager.toRegist(mAttachedActivity, null);

                MonitorUtil.writeLog("register", "loginAccountInputView", getAccount(), mAttachedActivity);

            } else if (id == ResourceUtil.getViewId("linkFindPwd")) {
                TBS.Page.buttonClicked("Button_getPwd");
                mLoginBusinessManager.toForgetPassword(mAttachedActivity);

                MonitorUtil.writeLog("forget", "loginAccountInputView", null, mAttachedActivity);

            } else if (id == R.id.accountSwithArrow) {
                TBS.Page.buttonClicked("List_pullDown");
                //关闭输入键盘

                closeInputMethod(mAccountCompleteTextView);

                // Lowers the threshold and runs the adapter's filter with a null constraint so the
                // drop-down can list the history entries without any typed text.
                mAccountCompleteTextView.getInputView().showDropDown();

                mAccountCompleteTextView.getInputView().setThreshold(0);
                Filter filter = mLoginHistoryAdapter.getFilter();
                if (filter != null) {
                    filter.filter(null);
                }

                MonitorUtil.writeLog("dropdown", "loginAccountSelectView", null, mAttachedActivity);
            } else if (id == R.id.name) {
                onAccountItemClick(v);
            } else if (id == R.id.title_bar_back_button) {
                TBS.Page.buttonClicked("Button_back");
                MonitorUtil.writeLog("cancel", "loginAccountInputView", null, mAttachedActivity);
                //关闭输入键盘
                closeInputMethod(mLoginButton);
                // Closes the screen through LoginActivity, which the cast in onAttach already
                // requires the host to be.
                if (null != mAttachedActivity) {
                    ((LoginActivity) mAttachedActivity).finishCurrentAndNotify();
                }
            } else if (id == R.id.accountClearButton) {
                // Only the head image is reset here; the clear button's listener is set on the
                // account widget in initListener.
                setHeadImg(ResourceUtil.findDrawableById("alimember_account_headimage"));
            }

        }

    }

    /**
     * 删除历史登录账号
     * 
     * @param history
     */
    private void deleteAccount(final LoginHistory history) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The list is reloaded and the UI refreshed only when at least one row was
                // deleted; otherwise nothing changes.
                if (mHistoryOperatorManager.deleteLoginHistory(history.loginAccount, history.loginType) > 0) {
                    loginHistoryList = mHistoryOperatorManager.getHistoryList(history.loginType);
                    notifyChange(history);
                }
            }
        });
    }

    /**
     * 数据发生改变，更新界面
     * 
     * @param history
     */
    private void notifyChange(LoginHistory history) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The adapter gets the reloaded list before notifyDataSetChanged so the drop-down
                // redraws with it.
                mLoginHistoryAdapter.afterDeleteHistory(loginHistoryList);
                mLoginHistoryAdapter.notifyDataSetChanged();
                // The stored account is set again by getLoginParams before each login, so it is
                // dropped here and only the history or the typed text fills the field.
                mLoginParam.loginAccount = null;
                // If the field is empty or showed the deleted entry, updateRecentList fills it
                // from the new first entry or clears it when none remain.
                updateRecentList();
            }
        });
    }

    /**
     * 程序广播重进通道
     */
    private class ReLoginRecevier extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A "quitWebView" extra of "quit" clears the check code and the password; any other
            // value, including none, logs in again with the current fields.
            if ("reLogin".equals(intent.getAction())) {
                String actionName = intent.getStringExtra("quitWebView");
                if ("quit".equals(actionName)) {
                    cleanData();
                    mPasswordInputBox.getEtContent().setText("");
                } else {
                    //加载登录Param
                    getLoginParams(mLoginParam);
                    //开始登录。
                    mLoginBusinessManager.login(mLoginParam);
                }
            }
        }
    }

    private void cleanData() {
        mLoginParam.checkCodeId = null;
        mLoginParam.checkCode = null;
        mLoginCheckCodeGetter.setVisibility(View.GONE);
    }

    /**
     * The image is fetched off the main thread and applied only if mCheckCodeUrl is not null when
     * the fetch returns.
     */
    public void loadHeadImg() {
        if (isNeedHeadImage) {
            BackgroundExecutor.execute(new Runnable() {
                public void run() {
                    Drawable drawable = DrawableUtil.getDrawableFromUrl(mCheckCodeUrl);
                    if (mCheckCodeUrl != null) {
                        setHeadImg(drawable);
                    }
                }
            });
        }
    }

    private void setHeadImg(final Drawable drawable) {
        // Posted through MainThreadExecutor because loadHeadImg calls this from a background
        // thread.
        MainThreadExecutor.execute(new Runnable() {
            public void run() {
                mHeadImage.setImageDrawable(drawable);
            }
        });
    }

    /**
     * The scroll waits 100 ms, then moves mViewContainers to the vertical offset scrollerHight; it
     * runs on each password text change reported through the ScrollListener and on each touch of
     * the password field.
     */
    private void setScrollerHight() {
        //移动
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mViewContainers.scrollTo(0, scrollerHight);
            }
        }, 100);
    }
}
