package mtopsdk.mtop.config;

import android.content.Context;

import java.io.File;

import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.unit.ApiUnit;
import mtopsdk.mtop.unit.UserUnit;

/**
 * The sdk's global settings: the app's context, key and version, the folder for its files, the
 * signed-in session and the unit routing. Set at the app's start through MtopBuilderFactory.
 */
public class MtopConfig {
    private static final MtopConfig instance = new MtopConfig();

    private volatile Context globalContext;
    private volatile String globalAppKey;
    private volatile String globalAppVersion;
    private volatile String globalSid;
    private UserUnit globalUserUnit;
    private ApiUnit globalApiUnit;

    private MtopConfig() {
    }

    public static MtopConfig getInstance() {
        return instance;
    }

    public Context getGlobalContext() {
        return globalContext;
    }

    /**
     * Also takes the app's version from its package.
     */
    public void setGlobalContext(Context context) {
        this.globalContext = context;
        try {
            globalAppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            TBSdkLog.w("mtopsdk.MtopConfig", "no app version", e);
        }
    }

    public String getGlobalAppKey() {
        return globalAppKey;
    }

    public void setGlobalAppKey(String appKey) {
        this.globalAppKey = appKey;
    }

    public String getGlobalAppVersion() {
        return globalAppVersion;
    }

    /**
     * The folder the sdk keeps its files in (offline requests, cache blocks); null without a
     * context.
     */
    public String getGlobalSaveFileRootDir() {
        Context context = globalContext;
        return context == null ? null : new File(context.getFilesDir(), "mtopsdk").getAbsolutePath();
    }

    /**
     * The signed-in user's session id; null while nobody is signed in.
     */
    public String getGlobalSid() {
        return globalSid;
    }

    public void setGlobalSid(String sid) {
        this.globalSid = sid;
    }

    /**
     * The unit the user's requests are routed to; null (no routing) unless the gateway assigns
     * one, which nothing here does.
     */
    public UserUnit getGlobalUserUnit() {
        return globalUserUnit;
    }

    public ApiUnit getGlobalApiUnit() {
        return globalApiUnit;
    }
}
