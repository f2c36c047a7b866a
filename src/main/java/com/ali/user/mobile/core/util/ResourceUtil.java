package com.ali.user.mobile.core.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ali.user.mobile.core.dataprovider.DataProviderFactory;

/** The app's resources looked up by name, so an app can swap the SDK's layouts for its own. */
public class ResourceUtil {

    public static int getLayoutId(String name) {
        return getId(name, "layout");
    }

    public static int getViewId(String name) {
        return getId(name, "id");
    }

    /** The view of that id name inside root, or null. */
    public static View findViewById(View root, String name) {
        return root.findViewById(getViewId(name));
    }

    public static String getStringById(int id) {
        return DataProviderFactory.getApplicationContext().getString(id);
    }

    public static Drawable findDrawableById(String name) {
        return DataProviderFactory.getApplicationContext().getResources()
                .getDrawable(getId(name, "drawable"));
    }

    private static int getId(String name, String type) {
        Context context = DataProviderFactory.getApplicationContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
