package mtopsdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps config items as text in named stores (SharedPreferences files of that name).
 */
public class ConfigStoreManager {
    private static final ConfigStoreManager instance = new ConfigStoreManager();

    private ConfigStoreManager() {
    }

    public static ConfigStoreManager getInstance() {
        return instance;
    }

    /**
     * False without a context or store name.
     */
    public boolean saveConfigItem(Context context, String storeName, String key, String value) {
        if (context == null || StringUtils.isBlank(storeName) || key == null) {
            return false;
        }
        return context.getSharedPreferences(storeName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /**
     * Keeps the item under keyPrefix + key.
     */
    public boolean saveConfigItem(Context context, String storeName, String keyPrefix, String key, String value) {
        return saveConfigItem(context, storeName, keyPrefix + key, value);
    }

    /**
     * Null when missing or without a context.
     */
    public String getConfigItem(Context context, String storeName, String keyPrefix, String key) {
        if (context == null || StringUtils.isBlank(storeName)) {
            return null;
        }
        return context.getSharedPreferences(storeName, Context.MODE_PRIVATE).getString(keyPrefix + key, null);
    }

    /**
     * Every text item of the store; null without a context.
     */
    public Map<String, String> getAllConfigItems(Context context, String storeName) {
        if (context == null || StringUtils.isBlank(storeName)) {
            return null;
        }
        Map<String, String> items = new HashMap<String, String>();
        SharedPreferences prefs = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            if (e.getValue() instanceof String) {
                items.put(e.getKey(), (String) e.getValue());
            }
        }
        return items;
    }
}
