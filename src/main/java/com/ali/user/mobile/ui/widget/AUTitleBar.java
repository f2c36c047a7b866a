/*
 * Inflates a title bar into this RelativeLayout, takes its title from the XML tag once at
 * construction and lets the page replace the title, hide the back button or give it an action. The
 * back button does nothing until setBackButtonListener is called.
 */
package com.ali.user.mobile.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ali.user.mobile.security.ui.R;

/** A title with a back button; android:text of the XML tag is the title. */
public class AUTitleBar extends RelativeLayout {

    private View mBackButton;
    private TextView mTitle;

    public AUTitleBar(Context context) {
        this(context, null);
    }

    public AUTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.alimember_au_titlebar, this, true);
        mBackButton = findViewById(R.id.title_bar_back_button);
        mTitle = (TextView) findViewById(R.id.alimember_title_text);
        if (attrs != null) {
            // Index 0 is android:text; a tag without it gives null and the title starts empty.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
            mTitle.setText(a.getText(0));
            a.recycle();
        }
    }

    public void setBackButtonListener(OnClickListener listener) {
        mBackButton.setOnClickListener(listener);
    }

    public void setBackButtonVisiable(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden button also gives up its space.
        mBackButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Replaces the title taken from the XML tag.
     */
    public void setTitleText(String title) {
        mTitle.setText(title);
    }
}
