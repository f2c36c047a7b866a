/*
 * A fragment that shows an account and password form with an optional check-code, pre-fills the
 * account from stored login history, and on button press either binds the entered account to a
 * given account id or logs in with a fixed nick. onAttach captures the host activity and screen
 * container, onCreate builds the history store, the business object and a local "reLogin"
 * receiver, and onCreateView wires views, listeners and the risk-observation lists in that order.
 * History is read on a background executor and handed to the main-thread handler, which builds the
 * dropdown adapter and picks which account to show. isDropdownAccount and mCurrentSelectedAccount
 * are shared by the text watcher, the history code and getAccount. They track when the field holds
 * a masked history account whose real value lives in mCurrentSelectedAccount.
 */
package com.ali.user.mobile.bind;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import com.ali.user.mobile.base.BaseFragmentActivity;
import com.ali.user.mobile.bind.biz.LoginAndBindBusiness;
import com.ali.user.mobile.core.dataprovider.DataProviderFactory;
import com.ali.user.mobile.core.info.AppInfo;
import com.ali.user.mobile.core.thread.BackgroundExecutor;
import com.ali.user.mobile.core.util.ResourceUtil;
import com.ali.user.mobile.db.LoginHistoryOperater;
import com.ali.user.mobile.login.LoginType;
import com.ali.user.mobile.login.data.RDSWraper;
import com.ali.user.mobile.login.filter.LoginResultFilter;
import com.ali.user.mobile.login.history.LoginHistory;
import com.ali.user.mobile.login.param.LoginParam;
import com.ali.user.mobile.login.param.LoginValidType;
import com.ali.user.mobile.login.ui.adapter.LoginHistoryAdapter;
import com.ali.user.mobile.register.TaoUrlSpan;
import com.ali.user.mobile.security.ui.R;
import com.ali.user.mobile.ui.custom.BaseFragment;
import com.ali.user.mobile.ui.custom.activity.LoginActivity;
import com.ali.user.mobile.ui.widget.AUAccountTextView;
import com.ali.user.mobile.ui.widget.AUAutoCompleteTextView;
import com.ali.user.mobile.ui.widget.AUCheckCodeGetter;
import com.ali.user.mobile.ui.widget.AUInputBox;
import com.ali.user.mobile.ui.widget.validator.EditTextHasNullChecker;
import com.ali.user.mobile.utils.AccountUtil;
import com.ali.user.mobile.utils.MonitorUtil;
import com.ali.user.mobile.utils.SecurityUtil;
import com.ali.user.mobile.utils.StringUtil;
import com.alipay.aliusergw.biz.shared.processer.login.UnifyLoginRes;
import com.taobao.statistic.TBS;

import java.util.ArrayList;
import java.util.List;

/**
 * All form state lives in fields read and written by the inner listener classes and by runnables
 * posted to the main handler; only loginHistoryList is also assigned on a background thread before
 * being handed over.
 */
public class TaobaoBindFragment extends BaseFragment {

    private static final String FRAGMENT_LAYOUT = "alimember_fragment_bind_taobao";
    private AUAutoCompleteTextView mAccountCompleteTextView;
    private AUAccountTextView mAccountTextView;
    /**
     * Unmasked account of the history entry that was auto-filled or picked; getAccount returns it
     * instead of the field text while isDropdownAccount is true, because the field then holds
     * AccountUtil.hideAccount output.
     */
    private String mCurrentSelectedAccount;
    private AUInputBox mPasswordInputBox;
    private AUCheckCodeGetter mLoginCheckCodeGetter;
    private TextView mTaobaoProtocol;
    /**
     * Registered in initNullChecker with the bind button and the account, password and check-code
     * fields it watches.
     */
    private EditTextHasNullChecker mHasNullChecker = new EditTextHasNullChecker();
    private LoginHistoryAdapter<LoginHistory> mLoginHistoryAdapter;
    private LoginAndBindBusiness mLoginAndBindBusiness;
    private LoginHistoryOperater mHistoryOperatorManager;
    private Button mBindButton;
    private BindClickListener bindClickListener = new BindClickListener();
    private LoginResultListener loginResultListener = new LoginResultListener();
    private LoginHistoryListener loginHistoryListener = new LoginHistoryListener();
    private LoginCheckcodeListener checkcodeListener = new LoginCheckcodeListener();
    private View mViewContainers;
    private View mScreenContainers;
    /**
     * True while the account field shows a masked history account; the text watcher clears the
     * whole field on the next edit, so the masked text is never sent as an account.
     */
    private boolean isDropdownAccount;
    private long mRenderStartTime;
    /**
     * May be replaced wholesale by the "key_loginParam" argument in initListener; getLoginParams
     * refills it before every login or bind.
     */
    private LoginParam mLoginParam = new LoginParam();
    private ReLoginRecevier reLoginRecevier;
    private TextView taobaoLogo;
    private List<LoginHistory> loginHistoryList;
    /**
     * Bound to the main looper so results from BackgroundExecutor can touch views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean isNeedBind;
    private String accountId;
    private TextView taobaoTips;
    private String taobaoNick;

    /**
     * Greys the first 11 characters of the agreement string and makes characters 11 to 15 a
     * TaoUrlSpan; the resource must be at least 15 characters long or setSpan throws
     * IndexOutOfBoundsException. LinkMovementMethod is needed for the span to receive taps.
     */
    private void initBindTips() {

        String str = getResources().getString(R.string.alimember_bind);
        SpannableString spanStr = new SpannableString(str);
        ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.alimember_colorLightGray));
        spanStr.setSpan(span, 0, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TaoUrlSpan taoUrlSpan = new TaoUrlSpan("http://www.taobao.com/go/chn/member/agreement.php");
        spanStr.setSpan(taoUrlSpan, 11, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTaobaoProtocol.setText(spanStr);
        mTaobaoProtocol.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * Runs from onCreate, so the business object and history store exist before onCreateView wires
     * listeners that call them. Login results from the business object are delivered to
     * loginResultListener.
     */
    protected void initService() {
        mHistoryOperatorManager = new LoginHistoryOperater();
        mLoginAndBindBusiness = new LoginAndBindBusiness(mAttachedActivity, LoginType.TAOBAO_ACCOUNT
                , loginResultListener);
        reLoginRecevier = new ReLoginRecevier();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("reLogin");
        // Registered on the application context's LocalBroadcastManager; onDestroy must unregister
        // on the same instance.
        LocalBroadcastManager.getInstance(DataProviderFactory.getApplicationContext()).registerReceiver(reLoginRecevier, intentFilter);

    }

    /**
     * Must be called before the view is created, since initView reads isNeedBind and taobaoNick
     * and getAccount reads them on every submit.
     */
    public void setNeedBind(boolean isNeedBind, String accountId, String taobaoNick) {
        this.isNeedBind = isNeedBind;
        this.accountId = accountId;
        this.taobaoNick = taobaoNick;
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be both a BaseFragmentActivity and a LoginActivity, or these casts throw
        // ClassCastException; mScreenContainers is later passed to initRds.
        mAttachedActivity = (BaseFragmentActivity) activity;
        mScreenContainers = ((LoginActivity) activity).findViewById(R.id.loginContainer);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String layoutName = null;
        // A layout name saved under "key_fragment_login" wins; a missing or blank one falls back
        // to FRAGMENT_LAYOUT.
        if (null != savedInstanceState) {
            layoutName = savedInstanceState.getString("key_fragment_login");
        }
        View view = inflater.inflate(ResourceUtil.getLayoutId(StringUtil.isBlank(layoutName) ? FRAGMENT_LAYOUT
                : layoutName), container, false);
        // Order matters: initListener and initRds use the view fields that initView assigns.
        initView(view);
        initListener();
        initRds();
        return view;
    }

    /**
     * Closes the history store, unregisters the reLogin receiver and releases the business object
     * created in initService.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver must be unregistered here, or the broadcast manager keeps a reference to
        // this destroyed fragment.
        LocalBroadcastManager.getInstance(DataProviderFactory.getApplicationContext()).unregisterReceiver(reLoginRecevier);
        dismissProgress();
        mHistoryOperatorManager.close();
        mLoginAndBindBusiness.release();

    }

    private void initView(View view) {

        mViewContainers = ResourceUtil.findViewById(view, "viewContainers");
        mAccountCompleteTextView = (AUAutoCompleteTextView) ResourceUtil.findViewById(view, "accountInput");
        mPasswordInputBox = (AUInputBox) ResourceUtil.findViewById(view, "passwordInput");
        mLoginCheckCodeGetter = (AUCheckCodeGetter) ResourceUtil.findViewById(view, "checkCodeGetter");
        mBindButton = (Button) ResourceUtil.findViewById(view, "loginButton");
        mTaobaoProtocol = (TextView) ResourceUtil.findViewById(view, "alimember_bind");
        mBindButton = (Button) ResourceUtil.findViewById(view, "bindButton");
        mAccountTextView = (AUAccountTextView) ResourceUtil.findViewById(view, "accountView");
        taobaoTips = (TextView) ResourceUtil.findViewById(view, "alimember_tips");

        initBindTips();
        // Without binding, the typed account is never used: the input is hidden, the nick is shown
        // read-only, and getAccount returns taobaoNick.
        if (!isNeedBind) {
            mAccountCompleteTextView.setVisibility(View.GONE);
            mAccountTextView.setVisibility(View.VISIBLE);
            mAccountTextView.setAccountText(taobaoNick);
            mBindButton.setText(ResourceUtil.getStringById(R.string.alimember_comfirm));
            mTaobaoProtocol.setVisibility(View.GONE);
            taobaoTips.setVisibility(View.VISIBLE);
        }

        taobaoLogo = (TextView) ResourceUtil.findViewById(view, "alimember_tblogo");
        // The logo TextView renders a glyph from an icon font loaded from assets.
        Typeface appFace = Typeface.createFromAsset(DataProviderFactory.getApplicationContext().getAssets(), "alimember_iconfont.ttf");
        taobaoLogo.setTypeface(appFace);
    }

    private void initListener() {

        Bundle bundle = getArguments();
        // Arguments can override both the LoginParam and the render start time; updateRecentList
        // treats a null mLoginParam as having no preset account.
        if (null != bundle) {
            mLoginParam = (LoginParam) bundle.get("key_loginParam");
            mRenderStartTime = bundle.getLong("startTime");
        }

        // getLong returns 0 when "startTime" is absent, so the current time is used and the
        // reported load duration is close to zero.
        if (mRenderStartTime <= 0) {
            mRenderStartTime = System.currentTimeMillis();
        }

        // 清除按钮
        mAccountCompleteTextView.setCleanButtonOnClickListener(bindClickListener);
        mAccountCompleteTextView.getDownArrowView().setOnClickListener(this.bindClickListener);
        mLoginCheckCodeGetter.setCheckCallback(checkcodeListener);
        mBindButton.setOnClickListener(bindClickListener);
        initNullChecker();
        mAccountCompleteTextView.getInputView().setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mAccountCompleteTextView.getInputView().setDropDownBackgroundResource(R.drawable.alimember_history_user_down);
        // With threshold 1 the history dropdown opens after a single typed character.
        mAccountCompleteTextView.getInputView().setThreshold(1);
        mAccountCompleteTextView.getInputView().addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //删除验证码
                mLoginParam.checkCodeId = null;
                mLoginParam.checkCode = null;
                // Hiding the getter and nulling both fields means a code fetched for the previous
                // account text is not reused after the account changes.
                mLoginCheckCodeGetter.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after programmatic setText calls too, which is why callers set
                // isDropdownAccount to true only after setting the masked text.
                if (isDropdownAccount) {
                    isDropdownAccount = false;
                    mCurrentSelectedAccount = "";
                    s.clear();
                }

            }
        });
        // The flag starts false so the async history load decides whether to show a masked
        // account.
        isDropdownAccount = false;

        // Returns at once; the adapter and the pre-filled account arrive later on the main thread.
        readRecentHistory();
        mAccountCompleteTextView.getInputView().setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        // Reports the time from mRenderStartTime to finished view setup as the page load event.
        TBS.Ext.commitEvent("Page_Login", 65178, "load", System.currentTimeMillis() - mRenderStartTime, "", new String[]{""});

        LocalBroadcastManager.getInstance(mAttachedActivity.getApplicationContext()).sendBroadcast(new Intent("com.ali.user.sdk.login.OPEN"));
    }

    private void initNullChecker() {
        // The check-code input is registered even while its getter is hidden; onCheckCodeRefresh
        // calls validate again once it is shown.
        mHasNullChecker.addNeedEnabledButton(mBindButton);

        mHasNullChecker.addNeedCheckView(mAccountCompleteTextView.getInputView());
        mAccountCompleteTextView.getInputView().addTextChangedListener(mHasNullChecker);

        mHasNullChecker.addNeedCheckView(mPasswordInputBox.getEtContent());
        mPasswordInputBox.getEtContent().addTextChangedListener(mHasNullChecker);

        mLoginCheckCodeGetter.getCheckCodeInput().getEtContent().addTextChangedListener(mHasNullChecker);
        mHasNullChecker.addNeedCheckView(mLoginCheckCodeGetter.getCheckCodeInput().getEtContent());
    }


    /**
     * Hands RDSWraper the editable account field, the views to observe (account field and bind
     * button), and their parent containers.
     */
    private void initRds() {
        List<EditText> listEditText = new ArrayList<EditText>();
        listEditText.add(mAccountCompleteTextView.getInputView());

        List<View> observeViews = new ArrayList<View>();
        observeViews.add(mAccountCompleteTextView.getInputView());
        observeViews.add(mBindButton);

        List<View> parentViews = new ArrayList<View>();
        parentViews.add(mScreenContainers);
        parentViews.add(mViewContainers);


        RDSWraper.initObserveViews(listEditText, observeViews, parentViews);
    }


    /**
     * Called after the history load with the account chosen by updateRecentList, which may still
     * be null when nothing was pre-filled.
     */
    private final void updateRds(String userid, String loginSite, String loginType) {
        RDSWraper.initPage(mAttachedActivity, userid, loginSite, loginType);
    }


    /**
     * The history query runs off the main thread; loginHistoryList is written there and read only
     * inside the runnable that setRecentList posts.
     */
    private void readRecentHistory() {

        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                loginHistoryList = mHistoryOperatorManager.getHistoryList("taobao");

                setRecentList();

            }
        });
    }


    /**
     * The adapter routes long presses to loginHistoryListener and item clicks to
     * bindClickListener, which matches them by R.id.name. updateRecentList runs before updateRds
     * so the risk page gets the account just selected.
     */
    private void setRecentList() {
        handler.post(new Runnable() {
            @Override
            public void run() {

                mLoginHistoryAdapter = new LoginHistoryAdapter<LoginHistory>(mAttachedActivity
                        , loginHistoryListener, bindClickListener, loginHistoryList);
                mAccountCompleteTextView.getInputView().setAdapter(mLoginHistoryAdapter);
                updateRecentList();

                //commit rds
                updateRds(mCurrentSelectedAccount, "taobao", "login");
            }
        });
    }


    /**
     * Three cases decide the account field. First, a preset LoginParam account is shown as-is;
     * with no token the password gets focus, otherwise login starts at once. Second, when the flag
     * is set or the field is empty, the first history entry is shown masked, for example history
     * [a, b] gives mCurrentSelectedAccount = a and the field shows hideAccount(a); with no history
     * the field is cleared and focused. Third, any typed text is left alone. notifyChange reruns
     * this after a deletion, so a deleted masked account is replaced by the new first entry.
     */
    private void updateRecentList() {

        boolean showAccountArrow = (loginHistoryList != null && loginHistoryList.size() > 0);
        // INVISIBLE rather than GONE keeps the arrow's space in the layout.
        mAccountCompleteTextView.getDownArrowView().setVisibility(showAccountArrow ? View.VISIBLE : View.INVISIBLE);

        String currentAccount = mAccountCompleteTextView.getInputView().getText().toString();

        if (null != mLoginParam && !TextUtils.isEmpty(mLoginParam.loginAccount)) {
            isDropdownAccount = false;
            mCurrentSelectedAccount = mLoginParam.loginAccount;
            initAccount(mCurrentSelectedAccount);

            if (TextUtils.isEmpty(mLoginParam.token)) {
                showInputMethodPannel(mPasswordInputBox.getEtContent());
            } else {
                getLoginParams(mLoginParam);
                mLoginAndBindBusiness.login(mLoginParam);
            }
        } else if (isDropdownAccount || TextUtils.isEmpty(currentAccount)) {

            isDropdownAccount = false;
            if (showAccountArrow) {
                final LoginHistory history = loginHistoryList.get(0);
                if (history != null) {
                    mCurrentSelectedAccount = history.loginAccount;

                    // The flag is false during this setText, so the watcher keeps the text; it is
                    // set to true only afterwards.
                    initAccount(AccountUtil.hideAccount(mCurrentSelectedAccount));
                    isDropdownAccount = true;
                    // 显示输入框
                    showInputMethodPannel(mPasswordInputBox.getEtContent());
                }
            } else {
                mAccountCompleteTextView.getInputView().setText(null);
                showInputMethodPannel(mAccountCompleteTextView.getInputView());
            }
        }
    }

    /**
     * Raising the threshold to Integer.MAX_VALUE stops setText from opening the dropdown; the
     * previous threshold is restored afterwards. An empty account leaves the text unchanged but
     * still focuses the field.
     */
    private void initAccount(String account) {
        int threshold = mAccountCompleteTextView.getInputView().getThreshold();
        // 关闭自动下拉
        mAccountCompleteTextView.getInputView().setThreshold(Integer.MAX_VALUE);
        mAccountCompleteTextView.getInputView().requestFocus();

        if (!TextUtils.isEmpty(account)) {
            mAccountCompleteTextView.getInputView().setText(account);
            mAccountCompleteTextView.getInputView().setSelection(account.length());
        }
        mAccountCompleteTextView.getInputView().setThreshold(threshold);
    }


    /**
     * Shows progress, then fills account, password and device tid. A non-empty scene switches
     * validation from WITH_PWD to WITH_CHECK. checkCode is read from the input even when the
     * getter is hidden, which gives an empty string.
     */
    private void getLoginParams(LoginParam loginParam) {
        showProgress("");
        loginParam.loginAccount = getAccount();
        loginParam.loginPassword = mPasswordInputBox.getEtContent().getText().toString();
        loginParam.validateTpye = LoginValidType.WITH_PWD;
        loginParam.loginType = LoginType.TAOBAO_ACCOUNT.getType();
        if (!TextUtils.isEmpty(loginParam.scene)) {
            loginParam.validateTpye = LoginValidType.WITH_CHECK;
        }

        loginParam.tid = AppInfo.getInstance().getTid();
        SecurityUtil.startAntiTrojan(getAccount(), mAttachedActivity.getApplicationContext());

        loginParam.checkCode = mLoginCheckCodeGetter.getCheckCodeInput().getEtContent().getText().toString();

    }

    /**
     * Binding uses the unmasked selection when a history account is displayed, otherwise the raw
     * field text; logging in always uses the nick from setNeedBind.
     */
    private String getAccount() {
        if (isNeedBind) {
            return isDropdownAccount ? mCurrentSelectedAccount : mAccountCompleteTextView.getInputView().getText().toString();
        }
        return taobaoNick;
    }

    private void deleteAccount(final LoginHistory loginHistory) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The list is reloaded and the UI updated only when at least one row was deleted;
                // the reload uses the deleted entry's loginType.
                if (mHistoryOperatorManager.deleteLoginHistory(loginHistory.loginAccount, loginHistory.loginType) > 0) {
                    loginHistoryList = mHistoryOperatorManager.getHistoryList(loginHistory.loginType);
                    notifyChange(loginHistory);
                }
            }
        });
    }

    private void notifyChange(LoginHistory loginHistory) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread, so the adapter's list and the arrow and field state
                // change together.
                mLoginHistoryAdapter.afterDeleteHistory(loginHistoryList);
                mLoginHistoryAdapter.notifyDataSetChanged();

                updateRecentList();
            }
        });
    }


    /**
     * Same reset as the account text watcher; used when the "reLogin" broadcast asks to quit.
     */
    private void cleanData() {
        //删除验证码
        mLoginParam.checkCodeId = null;
        mLoginParam.checkCode = null;
        mLoginCheckCodeGetter.setVisibility(View.GONE);
    }


    /**
     * The arrow sets the threshold to 0, so it is put back to 1 here. Picking a different account
     * clears the password, for example switching from a to b; picking a again keeps it. The flag
     * is false during setText so the watcher keeps the new text, then true so the next edit clears
     * the masked value.
     */
    private void onAccountItemClick(View view) {
        //打开自动下拉
        mAccountCompleteTextView.getInputView().setThreshold(1);

        LoginHistory history = (LoginHistory) view.getTag();
        String currentAccount = AccountUtil.hideAccount(history.loginAccount);
        if (TextUtils.isEmpty(mCurrentSelectedAccount) || !mCurrentSelectedAccount.equals(history.loginAccount)) {

            mCurrentSelectedAccount = history.loginAccount;
            mPasswordInputBox.getEtContent().setText(null);
        }
        isDropdownAccount = false;
        if (!TextUtils.isEmpty(currentAccount)) {
            mAccountCompleteTextView.getInputView().setText(currentAccount);
            mAccountCompleteTextView.getInputView().setSelection(currentAccount.length());
        }
        mAccountCompleteTextView.getInputView().requestFocus();
        isDropdownAccount = true;
        mAccountCompleteTextView.getInputView().dismissDropDown();
    }


    /**
     * Each dropdown item view carries its LoginHistory as the tag; returning true consumes the
     * long press so no click follows it.
     */
    private class LoginHistoryListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(final View view) {
            alert("", "您确认删除此历史记录?", "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LoginHistory history = (LoginHistory) view.getTag();
                    deleteAccount(history);
                    MonitorUtil.writeLog("delete", "loginAccountSelectView", null, mAttachedActivity);
                }
            }, "取消", null);
            return true;
        }
    }

    /**
     * Success and error need no handling here; only the check-code refresh changes this form.
     */
    private class LoginResultListener implements LoginResultFilter {

        @Override
        public void onSuccess(UnifyLoginRes loginRes) {
        }

        @Override
        public void onError(UnifyLoginRes loginRes) {

        }

        @Override
        public void onCheckCodeRefresh(Drawable checkCodeDrawable) {
            // 验证码
            if (checkCodeDrawable != null) {
                mLoginCheckCodeGetter.setCheckCodeImg(checkCodeDrawable);
            }
            // The getter is shown even when no drawable arrived, keeping whatever image it already
            // had.
            mLoginCheckCodeGetter.setVisibility(View.VISIBLE);
            mLoginCheckCodeGetter.stopAnimation();

            // Re-runs the empty-field check now that the check-code input is visible and must be
            // filled.
            mHasNullChecker.validate();
        }
    }

    private class LoginCheckcodeListener implements AUCheckCodeGetter.CheckCodeGetCallback {
        @Override
        public void onRefresh() {
            TBS.Page.buttonClicked("Button_refreshCode");
            // The new image comes back through LoginResultListener.onCheckCodeRefresh.
            mLoginAndBindBusiness.reloadCheckCode();
        }
    }


    /**
     * One listener serves the bind button, the dropdown arrow, the clean button and history item
     * rows; it dispatches on the clicked view's id.
     */
    private class BindClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            // The bind button id is looked up by name through ResourceUtil, while the other
            // branches compare against R.id constants.
            if (id == ResourceUtil.getViewId("bindButton")) {
                TBS.Page.buttonClicked("Button_login");
                // The click time and the "Event_BindCost" begin event let the business object
                // measure how long the request takes.
                mLoginAndBindBusiness.mClickStartTime = System.currentTimeMillis();
                TBS.Ext.commitEventBegin("Event_BindCost", null);
                closeInputMethod(mBindButton);
                getLoginParams(mLoginParam);
                // With binding, the form account is attached to accountId; otherwise this is a
                // plain login with the nick.
                if (isNeedBind) {
                    mLoginAndBindBusiness.bind(mLoginParam, accountId);
                    MonitorUtil.writeLog("bind", "bindAccountInputView", getAccount(), mAttachedActivity);
                } else {
                    mLoginAndBindBusiness.login(mLoginParam);
                    MonitorUtil.writeLog("login", "loginAccountInputView", getAccount(), mAttachedActivity);
                }
            } else if (id == R.id.accountSwithArrow) {
                TBS.Page.buttonClicked("List_pullDown");
                mAccountCompleteTextView.getInputView().showDropDown();
                // Threshold 0 and a null filter make the adapter list every history entry, not
                // just those matching the typed text.
                mAccountCompleteTextView.getInputView().setThreshold(0);
                Filter mFilter = mLoginHistoryAdapter.getFilter();
                if (mFilter != null) {
                    mFilter.filter(null);
                }
                MonitorUtil.writeLog("dropdown", "loginAccountSelectView", null, mAttachedActivity);
            } else if (id == R.id.name) {
                onAccountItemClick(view);
            }
        }
    }


    /**
     * Receives the local "reLogin" broadcast registered in initService.
     */
    private class ReLoginRecevier extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("reLogin".equals(intent.getAction())) {
                String quitWeview = intent.getStringExtra("quitWebView");
                // "quit" clears the check code and password; any other value, or none, resubmits
                // login with the current form contents.
                if ("quit".equals(quitWeview)) {
                    cleanData();
                    mPasswordInputBox.getEtContent().setText("");
                } else {
                    getLoginParams(mLoginParam);
                    mLoginAndBindBusiness.login(mLoginParam);
                }
            }
        }
    }

}
