/*
 * An ISslCallback that only keeps the context it was built with.
 */
package anetwork.channel.ssl;

import android.content.Context;

/**
 * The app's ssl callback.
 */
public class DefaultSslCallback implements ISslCallback {
    private final Context context;

    public DefaultSslCallback(Context context) {
        this.context = context;
    }
}
