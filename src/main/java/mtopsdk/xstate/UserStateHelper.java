package mtopsdk.xstate;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * State of the app's user: whether the app is in the background, and the signed-in user id.
 */
public class UserStateHelper {

    private static volatile boolean appBackground = false;
    private static volatile String userId;
    private static int startedActivities = 0;
    private static boolean initialized = false;

    /**
     * Follows the app's activities from now on: the app is in the background while none of them
     * is started. Until then it counts as in the foreground.
     */
    public static synchronized void init(Context context) {
        if (initialized || context == null || !(context.getApplicationContext() instanceof Application)) {
            return;
        }
        initialized = true;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                synchronized (UserStateHelper.class) {
                    startedActivities++;
                    appBackground = false;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                synchronized (UserStateHelper.class) {
                    if (startedActivities > 0) {
                        startedActivities--;
                    }
                    appBackground = startedActivities == 0;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static boolean isAppBackground() {
        return appBackground;
    }

    /**
     * The signed-in user's id, or null while nobody is signed in.
     */
    public static String getUserId() {
        return userId;
    }

    /**
     * Set by the session code when a user signs in (MtopBuilderFactory.registerSessionInfo).
     */
    public static void setUserId(String id) {
        userId = id;
    }
}
