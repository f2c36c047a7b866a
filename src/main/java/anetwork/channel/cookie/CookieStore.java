package anetwork.channel.cookie;

import android.content.Context;
import android.webkit.CookieSyncManager;

/**
 * The process's cookie store: the WebView CookieManager, which ConnectionHelper fills with the
 * cookies servers set.
 */
public class CookieStore {

    /**
     * Prepares the store; CookieSyncManager must exist before cookies can be synced.
     */
    @SuppressWarnings("deprecation")
    public static void onCreate(Context context) {
        CookieSyncManager.createInstance(context);
    }
}
