/*
 * Builds an input field in three steps inside the constructor: inflateLayout fills the four view
 * fields, the XML hint and input type are applied to the field, then afterInflate wires the clear
 * button to the text. A subclass may override inflateLayout with its own layout as long as it sets
 * these fields, since every later step uses them; the override runs before the subclass's own
 * field initializers. Watchers added through addTextChangedListener and
 * addScrollListenerTextWatcher run next to the clear-button watcher.
 */
package com.ali.user.mobile.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ali.user.mobile.security.ui.R;

/**
 * An input field with an optional name in front and a clear button that shows while there is
 * text. android:hint and android:inputType of the XML tag go to the field.
 */
public class AUInputBox extends LinearLayout {

    protected EditText mInputContent;
    protected TextView mInputName;
    protected TextView mClearButton;
    protected ImageButton mSpecialFuncImgButton;

    public AUInputBox(Context context) {
        this(context, null);
    }

    public AUInputBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        inflateLayout(context);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    new int[] {android.R.attr.hint, android.R.attr.inputType});
            // hasValue leaves the layout's own hint and input type in place when the tag doesn't
            // set them; indexes follow the array, 0 for hint and 1 for inputType.
            if (a.hasValue(0)) {
                mInputContent.setHint(a.getText(0));
            }
            if (a.hasValue(1)) {
                mInputContent.setInputType(a.getInt(1, 0));
            }
            a.recycle();
        }
        afterInflate();
    }

    /** Inflates the box's views into it and finds them. */
    protected void inflateLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.alimember_au_inputbox, this, true);
        mInputContent = (EditText) findViewById(R.id.content);
        mInputName = (TextView) findViewById(R.id.contentName);
        // Here the clear button must be a TextView in the layout, or the cast throws a
        // ClassCastException.
        mClearButton = (TextView) findViewById(R.id.clearButton);
        mSpecialFuncImgButton = (ImageButton) findViewById(R.id.specialFuncImgButton);
    }

    protected void afterInflate() {
        mClearButton.setVisibility(GONE);
        mClearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text fires the watcher below with length 0, which hides this button
                // again.
                mInputContent.setText(null);
            }
        });
        mInputContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mClearButton.setVisibility(s.length() > 0 ? VISIBLE : GONE);
            }
        });
    }

    public EditText getEtContent() {
        return mInputContent;
    }

    /**
     * The raw text, not trimmed; "" when the field is empty.
     */
    public String getInputedText() {
        return mInputContent.getText().toString();
    }

    public void addTextChangedListener(TextWatcher watcher) {
        mInputContent.addTextChangedListener(watcher);
    }

    /** The listener is told on every change of the text. */
    public void addScrollListenerTextWatcher(final ScrollListener listener) {
        // The listener runs from onTextChanged, so once per edit, also when the clear button
        // empties the field.
        mInputContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                listener.scroll();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * The listener goes to the inner EditText, so touches on the name or the clear button don't
     * reach it.
     */
    public void setEditTextOnTouchListener(OnTouchListener listener) {
        mInputContent.setOnTouchListener(listener);
    }
}
