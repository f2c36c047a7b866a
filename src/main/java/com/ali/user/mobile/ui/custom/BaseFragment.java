/*
 * Gives the SDK's fragments progress, alert and keyboard helpers. onAttach stores the host as a
 * BaseFragmentActivity; the progress and alert calls pass through to it and do nothing until a
 * host has been attached. The keyboard helpers need only the view, because they get the input
 * method service from its context.
 */
package com.ali.user.mobile.ui.custom;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ali.user.mobile.base.BaseFragmentActivity;

/** The SDK's pages; their host is a BaseFragmentActivity. */
public class BaseFragment extends Fragment {

    protected BaseFragmentActivity mAttachedActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails with a ClassCastException if the fragment is added to any other kind of
        // activity.
        mAttachedActivity = (BaseFragmentActivity) activity;
    }

    public void showProgress(String message) {
        if (mAttachedActivity != null) {
            mAttachedActivity.showProgress(message);
        }
    }

    public void dismissProgress() {
        if (mAttachedActivity != null) {
            mAttachedActivity.dismissProgress();
        }
    }

    public void alert(String title, String message, String positiveText,
            DialogInterface.OnClickListener positiveListener, String negativeText,
            DialogInterface.OnClickListener negativeListener) {
        if (mAttachedActivity != null) {
            mAttachedActivity.alert(title, message, positiveText, positiveListener, negativeText,
                    negativeListener);
        }
    }

    /** Focuses the view and opens the keyboard for it. */
    public void showInputMethodPannel(View view) {
        // Focus is requested first because the keyboard opens for the view that has focus.
        view.requestFocus();
        inputMethodManager(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public void closeInputMethod(View view) {
        // Hiding works through the view's window token, so the view must be attached to a window
        // for this to hide anything.
        inputMethodManager(view).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private static InputMethodManager inputMethodManager(View view) {
        return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
