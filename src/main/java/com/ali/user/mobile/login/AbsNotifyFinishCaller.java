package com.ali.user.mobile.login;

import android.os.Parcelable;

/** Lets the SDK go on with a login step once the app is done with it. */
public abstract class AbsNotifyFinishCaller {

    /** @param parcelable whatever the app hands back with the step (may be null) */
    public abstract void notifyPacelable(Parcelable parcelable);
}
