/*
 * Lays a check code input box and its picture side by side. A tap on the picture shows the spinner
 * and asks the callback for a new code; the page then sets the new picture with setCheckCodeImg
 * and hides the spinner with stopAnimation. Nothing here hides the spinner by itself, so the page
 * must call stopAnimation whether the refresh succeeds or fails.
 */
package com.ali.user.mobile.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ali.user.mobile.security.ui.R;

/**
 * A check code input beside its picture; a tap on the picture asks for a new one and shows a
 * spinner until the page stops it.
 */
public class AUCheckCodeGetter extends LinearLayout {

    private AUInputBox mInput;
    private ImageView mImage;
    private ProgressBar mProgress;
    private CheckCodeGetCallback mCallback;

    public AUCheckCodeGetter(Context context) {
        this(context, null);
    }

    public AUCheckCodeGetter(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.alimember_au_checkcode_getter, this, true);
        mInput = (AUInputBox) findViewById(R.id.alimember_checkcode_input);
        mImage = (ImageView) findViewById(R.id.alimember_checkcode_image);
        mProgress = (ProgressBar) findViewById(R.id.alimember_checkcode_progress);
        mImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no callback set, a tap does nothing and the spinner stays as it is.
                if (mCallback != null) {
                    // The spinner is shown before onRefresh so a callback that finishes at once
                    // and calls stopAnimation leaves it hidden.
                    mProgress.setVisibility(VISIBLE);
                    mCallback.onRefresh();
                }
            }
        });
    }

    public void setCheckCallback(CheckCodeGetCallback callback) {
        mCallback = callback;
    }

    public AUInputBox getCheckCodeInput() {
        return mInput;
    }

    public void setCheckCodeImg(Drawable drawable) {
        mImage.setImageDrawable(drawable);
    }

    /**
     * Only hides the spinner; the picture stays whatever setCheckCodeImg last set.
     */
    public void stopAnimation() {
        mProgress.setVisibility(GONE);
    }

    /** Asked for a new check code picture. */
    public interface CheckCodeGetCallback {
        void onRefresh();
    }
}
