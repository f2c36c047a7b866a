/*
 * Builds the account field by inflating a layout into this RelativeLayout and handing the page the
 * completing input and the arrow view; the page wires the list and the arrow itself. A text
 * watcher keeps the clear button in step with the input's text. A tap on the clear button empties
 * the input first and only then tells the optional clean listener, so that listener always sees an
 * empty field. The hint is read from the XML tag once, at construction.
 */
package com.ali.user.mobile.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;

import com.ali.user.mobile.security.ui.R;

/**
 * The account field: a completing input with a clear button (shown while there is text) and an
 * arrow that opens the list. android:hint of the XML tag goes to the input.
 */
public class AUAutoCompleteTextView extends RelativeLayout {

    private AutoCompleteTextView mInput;
    private View mClearButton;
    private View mDownArrow;
    private OnClickListener mCleanListener;

    public AUAutoCompleteTextView(Context context) {
        this(context, null);
    }

    public AUAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this layout makes the inflated views its children, which is why the
        // findViewById calls right after can find them.
        LayoutInflater.from(context).inflate(R.layout.alimember_au_autocomplete, this, true);
        mInput = (AutoCompleteTextView) findViewById(R.id.alimember_account_input);
        mClearButton = findViewById(R.id.accountClearButton);
        mDownArrow = findViewById(R.id.accountSwithArrow);
        if (attrs != null) {
            // With a one-entry attribute array, index 0 is the hint; a tag without android:hint
            // gives null, so the input shows no hint.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.hint});
            mInput.setHint(a.getText(0));
            a.recycle();
        }
        // Starts hidden because the field starts empty; only the watcher below shows it, once text
        // appears.
        mClearButton.setVisibility(GONE);
        mClearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text runs afterTextChanged with length 0, which hides the clear
                // button again before the listener below is called with the clear button as its
                // view.
                mInput.setText(null);
                if (mCleanListener != null) {
                    mCleanListener.onClick(v);
                }
            }
        });
        mInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing "a" into an empty field shows the button; deleting that last character
                // hides it.
                mClearButton.setVisibility(s.length() > 0 ? VISIBLE : GONE);
            }
        });
    }

    public AutoCompleteTextView getInputView() {
        return mInput;
    }

    public View getDownArrowView() {
        return mDownArrow;
    }

    /** Told after the clear button has emptied the field. */
    public void setCleanButtonOnClickListener(OnClickListener listener) {
        mCleanListener = listener;
    }
}
