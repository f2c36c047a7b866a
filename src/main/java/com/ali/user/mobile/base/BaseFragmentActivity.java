/*
 * Gives the SDK's screens progress, toast and alert helpers that any thread may call, because each
 * one posts its work with runOnUiThread. The progress dialog and the alert are skipped once the
 * activity is finishing. One progress dialog is made on first use, reused for later messages, and
 * dismissed in onDestroy.
 */
package com.ali.user.mobile.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * The SDK's screens: progress, toast and alert, each callable from any thread (it runs on the
 * main thread).
 */
public class BaseFragmentActivity extends FragmentActivity {

    /**
     * Made by the first showProgress and then kept, and only touched on the main thread.
     */
    private ProgressDialog mProgress;

    public void showProgress(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity's window is going away, so no dialog is shown on it.
                if (isFinishing()) {
                    return;
                }
                if (mProgress == null) {
                    mProgress = new ProgressDialog(BaseFragmentActivity.this);
                    // Not cancelable, so only dismissProgress or onDestroy closes it.
                    mProgress.setCancelable(false);
                }
                // A second call while the dialog is showing only replaces its message.
                mProgress.setMessage(message);
                mProgress.show();
            }
        });
    }

    public void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing when no progress was ever shown or it is already closed.
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.dismiss();
                }
            }
        });
    }

    public void toast(final String message, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseFragmentActivity.this, message, duration).show();
            }
        });
    }

    /** A button whose text is empty is left out. */
    public void alert(final String title, final String message, final String positiveText,
            final DialogInterface.OnClickListener positiveListener, final String negativeText,
            final DialogInterface.OnClickListener negativeListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseFragmentActivity.this);
                // An empty title leaves the dialog without one, while the message is set even when
                // empty.
                if (!TextUtils.isEmpty(title)) {
                    builder.setTitle(title);
                }
                builder.setMessage(message);
                if (!TextUtils.isEmpty(positiveText)) {
                    builder.setPositiveButton(positiveText, positiveListener);
                }
                if (!TextUtils.isEmpty(negativeText)) {
                    builder.setNegativeButton(negativeText, negativeListener);
                }
                builder.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closes a progress still showing before the activity goes, so the dialog does not outlive
        // its window.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
        super.onDestroy();
    }
}
