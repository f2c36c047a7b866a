package com.ali.user.mobile.ui.widget.validator;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Enables its buttons only while every field it checks that is on screen holds text; a field
 * that is hidden (itself or a parent not VISIBLE) is not required. Add it as the fields'
 * TextWatcher.
 */
public class EditTextHasNullChecker implements TextWatcher {

    private final List<Button> mButtons = new ArrayList<Button>();
    private final List<EditText> mFields = new ArrayList<EditText>();

    public void addNeedEnabledButton(Button button) {
        mButtons.add(button);
        validate();
    }

    public void addNeedCheckView(EditText field) {
        mFields.add(field);
        validate();
    }

    public void validate() {
        boolean enabled = true;
        for (EditText field : mFields) {
            if (isShown(field) && field.getText().toString().trim().length() == 0) {
                enabled = false;
            }
        }
        for (Button button : mButtons) {
            button.setEnabled(enabled);
        }
    }

    private static boolean isShown(View view) {
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (((View) v).getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        validate();
    }
}
