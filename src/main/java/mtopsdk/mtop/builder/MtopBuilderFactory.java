package mtopsdk.mtop.builder;

import android.content.Context;

import com.taobao.wswitch.container.ConfigContainer;

import mtopsdk.mtop.config.MtopConfig;
import mtopsdk.mtop.config.SwitchConfigManager;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.xstate.UserStateHelper;

/**
 * The sdk's entry: takes the app's context, builds calls and keeps the signed-in session that
 * calls needing one carry.
 */
public class MtopBuilderFactory {
    private static final MtopBuilderFactory instance = new MtopBuilderFactory();

    private MtopBuilderFactory() {
    }

    /**
     * @param context the app's context; null keeps the one given before
     */
    public static MtopBuilderFactory instance(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            MtopConfig.getInstance().setGlobalContext(app != null ? app : context);
        }
        return instance;
    }

    /**
     * Starts the sdk for the app (after instance(context)): the app key its calls carry, the config
     * centre with the sdk's own groups (switches, API-cache blocks) and the config managers that
     * follow those groups.
     */
    public MtopBuilderFactory init(String appKey) {
        MtopConfig config = MtopConfig.getInstance();
        config.setGlobalAppKey(appKey);
        ConfigContainer.getInstance().init(appKey, null, config.getGlobalAppVersion(), config.getGlobalContext(), true,
                new String[] { "mtopsdk_android_switch", "mtopsdk_apicache_blockinfo" });
        SwitchConfigManager.getInstance().initConfigReceiverAndLoadLocalConfig();
        return this;
    }

    public MtopBuilder build(MtopRequest request, String ttid) {
        return new MtopBuilder(request, ttid);
    }

    /**
     * Keeps the session a sign-in gave: later calls that need a session send sid, and the user id
     * is the user's state. No call here is signed, so ecode is not kept.
     */
    public void registerSessionInfo(String sid, String ecode, String userId) {
        MtopConfig.getInstance().setGlobalSid(sid);
        UserStateHelper.setUserId(userId);
    }
}
