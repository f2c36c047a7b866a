/*
 * Collects a login's risk data in static fields shared by the whole process. initPage records the
 * page, account, login type and event; initObserveViews resets the edit count and hooks the page's
 * text fields. getRdsData and getSafeData turn that state, together with the install and device
 * ids, into JSON strings. Both setters should run for the current page before the getters, or the
 * JSON carries the previous page's values.
 */
package com.ali.user.mobile.login.data;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.ali.user.mobile.core.info.AppInfo;
import com.ali.user.mobile.core.info.DeviceInfo;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * The risk data a login sends with it: which page it came from, for which account, and how the
 * user typed there (the number of edits in the watched fields), plus the device's ids.
 */
public class RDSWraper {

    private static String sPage;
    private static String sAccount;
    private static String sLoginType;
    private static String sPageEvent;
    private static int sEdits;
    private static int sWatchedViews;

    /**
     * One shared watcher counts every text change in any watched field, each change adding one.
     */
    private static final TextWatcher EDIT_COUNTER = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            sEdits++;
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /** Starts watching a page's fields; counts begin again. */
    public static void initObserveViews(List<EditText> editTexts, List<View> clickableViews, List<View> backgroundViews) {
        sEdits = 0;
        // Only the number of views is kept; clickable and background views get no listener. For
        // example, two fields, one button and one background view give 4.
        sWatchedViews = editTexts.size() + clickableViews.size() + backgroundViews.size();
        for (EditText editText : editTexts) {
            // Removing the watcher first keeps a field that is watched again from being counted
            // twice per change.
            editText.removeTextChangedListener(EDIT_COUNTER);
            editText.addTextChangedListener(EDIT_COUNTER);
        }
    }

    public static void initPage(Activity activity, String account, String loginType, String pageEvent) {
        // Only the activity's class name is kept, not the activity itself.
        sPage = activity == null ? null : activity.getClass().getName();
        sAccount = account;
        sLoginType = loginType;
        sPageEvent = pageEvent;
    }

    public static String getRdsData(Context context) {
        JSONObject json = new JSONObject();
        json.put("page", sPage);
        json.put("account", sAccount);
        json.put("loginType", sLoginType);
        json.put("pageEvent", sPageEvent);
        json.put("edits", sEdits);
        json.put("watchedViews", sWatchedViews);
        json.put("tid", AppInfo.getInstance().getTid());
        return json.toJSONString();
    }

    public static String getSafeData(Context context) {
        JSONObject json = new JSONObject();
        json.put("umid", AppInfo.getInstance().getUmid());
        json.put("apdid", AppInfo.getInstance().getApdid());
        json.put("imei", DeviceInfo.getImei());
        json.put("imsi", DeviceInfo.getImsi());
        return json.toJSONString();
    }
}
