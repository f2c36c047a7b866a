/*
 * A login fragment that puts a layout key into the state bundle and then hands off to the parent's
 * onCreateView.
 */
package com.ali.user.aliuserlogindemo.data.b2b;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ali.user.mobile.ui.custom.fragment.LoginFragment;

public class B2BLoginFragment extends LoginFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On first creation there is no saved bundle, so a new one is made to carry the key; on
        // re-creation the existing bundle has the key overwritten.
        if (null == savedInstanceState) {
            savedInstanceState = new Bundle();
        }
        savedInstanceState.putString("key_fragment_login", "alimember_fragment_login_b2b");
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
