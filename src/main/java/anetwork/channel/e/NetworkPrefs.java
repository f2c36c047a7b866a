/*
 * Stores and reads long values in the private "network" shared preferences, through a context that
 * init must set first; until then put reports false and get returns 0.
 */
package anetwork.channel.e;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class NetworkPrefs {
    private static Context context = null;

    public static void init(Context context) {
        NetworkPrefs.context = context;
    }

    public static boolean put(String key, long value) {
        boolean success = false;
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("network", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putLong(key, value);
                // apply writes asynchronously and exists only from API level 9, so older releases
                // fall back to the blocking commit.
                if (Build.VERSION.SDK_INT >= 9)
                    editor.apply();
                else
                    editor.commit();

                success = true;
            }
        }
        return success;
    }

    public static long get(String key) {
        if (context == null)
            return 0;

        SharedPreferences sp = context.getSharedPreferences("network", Context.MODE_PRIVATE);
        // A missing key reads as -1, which is distinct from the 0 returned when no context has
        // been set.
        return sp.getLong(key, -1);
    }
}
