/*
 * Exposes one process-wide manager that sends push requests (client id, tags, aliases, push
 * on/off, server time, debug, environment, logs and user events) to a push service through
 * VConnManager, and parses each JSON reply into a TCMResult. init must run first, because it
 * stores the Context that almost every later call needs and registers the channel and app-install
 * listeners. recycle undoes init. Most request methods follow one pattern: refuse the main thread,
 * return code 98 when the manifest lacks appkey or clientsecret, send a CallTcmsParam string with
 * an xpushnative command URI, then parse any non-empty reply.
 */
package com.alibaba.tcms;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.alibaba.tcms.action.param.CallTcmsParam;
import com.alibaba.tcms.client.ResultMessage;
import com.alibaba.tcms.client.SDKHelper;
import com.alibaba.tcms.client.ServiceChooseHelper;
import com.alibaba.tcms.env.TcmsEnvType;
import com.alibaba.tcms.notice.NotificationAppConfig;
import com.alibaba.tcms.parser.TCMResultParser;
import com.alibaba.tcms.service.TCMSService;
import com.alibaba.tcms.utils.PushLog;
import com.alibaba.tcms.utils.SDKUtils;
import com.alibaba.tcms.vconn.AppInstallListener;
import com.alibaba.tcms.vconn.ChannelConnectionListener;

import java.util.Map;
import java.util.Properties;

public class XPushManager implements IPushManager {
    private static final String TAG = XPushManager.class.getSimpleName();
    /**
     * Created lazily by getInstance and kept for the life of the process, so every caller shares
     * the same context and inited flag.
     */
    private static XPushManager instance;
    private Context context;
    /**
     * Makes repeated init calls no-ops until recycle clears it.
     */
    private boolean inited;

    public static synchronized XPushManager getInstance() {
        if (instance == null)
            instance = new XPushManager();
        return instance;
    }

    /**
     * context is null before init and after recycle, so each guarded method fails fast here
     * instead of failing later inside the preferences or service helpers.
     */
    private void checkContext() {
        if (context == null)
            throw new RuntimeException("please init TCMSManager!!");
    }

    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private XPushManager() {
    }

    @Override
    public synchronized TCMResult<String> getClientId() {
        checkContext();
        throwIfOnMainThread();
        TCMResult<String> result = new TCMResult<String>();
        SharedPreferences c = PreferenceManager.getDefaultSharedPreferences(context);
        String clientId = c.getString("push_client_id_key", "");
        if (!TextUtils.isEmpty(clientId)) {
            PushLog.i(TAG, "get client id from preferences:" + clientId + " appkey:" + getAppKey());
            result.setCode(0);
            result.setData(clientId);

            (new Thread(new Runnable() {
                @Override
                public void run() {
                    ServiceChooseHelper.chooseService(context, false);
                }
            })).start();
        } else {
            if (!hasAppkeyAndSign()) {
                result.setCode(98);
                return result;
            }
            String appkey = getAppKey();
            String clientSecret = getClientSecret();
            CallTcmsParam param = new CallTcmsParam(appkey,clientSecret);
            ResultMessage message = this.callPushService(param.toString(),"xpushnative://xpush/getClientId");
            if (message != null) {
                String json = message.getResult();
                if (!TextUtils.isEmpty(json)) {
                    // The reply's data object is kept as its string form; absent data stays null.
                    result = new TCMResultParser<String>() {
                        @Override
                        protected String convertData(Object obj) {
                            return obj != null ? obj.toString() : null;
                        }

                    }.unPackData(json);
                    // Falls back to an empty TCMResult when unPackData yields null, so isSuccess
                    // below has an object to call on.
                    if (result == null)
                        result = new TCMResult<String>();
                    // Only a successful id is written, so a failed request leaves the cache empty
                    // and the next call asks the service again.
                    if (result.isSuccess()) {
                        SharedPreferences.Editor editor = c.edit();
                        editor.putString("push_client_id_key", result.getData());
                        editor.commit();

                    }
                }
            }
        }
        // When the service gives no message or an empty reply, this is the initial TCMResult with
        // no code set.
        return result;
    }

    @Override
    public TCMResult<Boolean> setTag(String tag) {
        checkContext();
        throwIfOnMainThread();

        TCMResult<Boolean> result = new TCMResult<Boolean>();
        if (!hasAppkeyAndSign()) {
            result.setCode(98);
            return result;
        }
        //TODO：这里最好判断当前service是否可用

        String appkey = getAppKey();
        String clientSecret = getClientSecret();
        CallTcmsParam param = new CallTcmsParam(appkey,clientSecret);
        param.str1 = tag;
        ResultMessage message = this.callPushService(param.toString(),"xpushnative://xpush/setTags");

        if(message != null){
            String json = message.getResult();
            if (!TextUtils.isEmpty(json)) {
                result = new TCMResultParser<Boolean>() {
                    @Override
                    protected Boolean convertData(Object obj) {
                        // Boolean.parseBoolean gives true only for the text "true", ignoring case;
                        // any other text gives false and absent data stays null.
                        return obj != null ? Boolean.parseBoolean(obj.toString())
                            : null;
                    }
                }.unPackData(json);
                if (result == null)
                    result = new TCMResult<Boolean>();
            }
        }
        return result;
    }

    /**
     * Same flow as setTag, but it sends the alias with the bindAlias command.
     */
    public TCMResult<Boolean> bindAlias(String alias){
        checkContext();
        throwIfOnMainThread();

        TCMResult<Boolean> result = new TCMResult<Boolean>();
        if (!hasAppkeyAndSign()) {
            result.setCode(98);
            return result;
        }

        String appkey = getAppKey();
        String clientSecret = getClientSecret();
        CallTcmsParam param = new CallTcmsParam(appkey,clientSecret);
        param.str1 = alias;
        ResultMessage message = this.callPushService(param.toString(),"xpushnative://xpush/bindAlias");

        if(message != null){
            String json = message.getResult();
            if (!TextUtils.isEmpty(json)) {
                result = new TCMResultParser<Boolean>() {
                    @Override
                    protected Boolean convertData(Object obj) {
                        return obj != null ? Boolean.parseBoolean(obj.toString())
                                : null;
                    }
                }.unPackData(json);
                if (result == null)
                    result = new TCMResult<Boolean>();
            }
        }
        return result;
    }

    /**
     * Mirror of bindAlias, sending the alias with the unbindAlias command.
     */
    public  TCMResult<Boolean> unbindAlias(String alias){
        checkContext();
        throwIfOnMainThread();

        TCMResult<Boolean> result = new TCMResult<Boolean>();
        if (!hasAppkeyAndSign()) {
            result.setCode(98);
            return result;
        }

        String appkey = getAppKey();
        String clientSecret = getClientSecret();
        CallTcmsParam param = new CallTcmsParam(appkey,clientSecret);
        param.str1 = alias;
        ResultMessage message = this.callPushService(param.toString(),"xpushnative://xpush/unbindAlias");

        if(message != null){
            String json = message.getResult();
            if (!TextUtils.isEmpty(json)) {
                result = new TCMResultParser<Boolean>() {
                    @Override
                    protected Boolean convertData(Object obj) {
                        return obj != null ? Boolean.parseBoolean(obj.toString())
                                : null;
                    }
                }.unPackData(json);
                if (result == null)
                    result = new TCMResult<Boolean>();
            }
        }
        return result;
    }

    /**
     * Every request goes through here. The first argument carries the request payload, which may
     * be a CallTcmsParam string, an appkey, a number as text, an empty string or null. The reply
     * is awaited and returned, which is why callers refuse the main thread.
     */
    private ResultMessage callPushService(String targetApp,String command){
        return VConnManager.getInstance().callPushService(targetApp, command);
    }

    /**
     * Replaces the listener registered by init.
     */
    public void setPushListener(PushListener listener) {
        TCMListenerManager.getInstance().setTcmListener(listener);
    }

    @Override
    public void init(final Context context, final PushListener listener) {
        if (!inited) {
            this.context = context;
            // The application's own icon becomes the default notification icon; a later
            // setNoticeAppIcon call overrides it.
            this.setNoticeAppIcon(context.getApplicationInfo().icon);

            VConnManager.getInstance().init(context,new ChannelConnectionListener() {
                @Override
                public void channelConnectSuccess() {
                    // When the channel connects, the service is started with login, and the
                    // listener's class name is passed along.
                    ServiceChooseHelper.startServiceWithLogin(context,this.getClass().getName());
                }

                @Override
                public void channelConnectFails() {
                    // A null listener is allowed; the failure is then simply not reported.
                    if(listener != null){
                        listener.onServiceStatus(false);
                    }
                }
            },new AppInstallListener(){
                @Override
                public void removeApp(Context context, String removePackage){
                }

                @Override
                public void replaceApp(Context context, String replacePackage){
                    // 清空缓存的 clientId
                    SharedPreferences c = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = c.edit();
                    editor.putString("push_client_id_key", "");
                    editor.commit();
                }
            });

            TCMListenerManager.getInstance().setTcmListener(listener);
            // Set last, so a failure during setup leaves init able to run again.
            inited = true;
        }
    }

    /**
     * 释放资源TCMS组件的资源
     */
    public void recycle() {
        // Stops the service and drops the context, so guarded calls throw until init is called
        // again.
        if (inited) {
            ServiceChooseHelper.stopService(context);
            this.context = null;
            this.inited = false;
        }
    }

    /**
     * The on/off flag is sent as bool1 under the setAppStauts command. After a confirmed change,
     * the service may be moved to a different hosting app.
     */
    private TCMResult<Boolean> enablePush(boolean isOpen) {
        checkContext();
        throwIfOnMainThread();

        TCMResult<Boolean> result = new TCMResult<Boolean>();
        if (!hasAppkeyAndSign()) {
            result.setCode(98);
            return result;
        }

        String appkey = getAppKey();
        String clientSecret = getClientSecret();
        CallTcmsParam param = new CallTcmsParam(appkey,clientSecret);
        param.bool1 = isOpen;
        ResultMessage message = this.callPushService(param.toString(),"xpushnative://xpush/setAppStauts");

        if(message != null){
            String json = message.getResult();
            if (!TextUtils.isEmpty(json)) {
                result = new TCMResultParser<Boolean>() {
                    @Override
                    protected Boolean convertData(Object obj) {
                        return obj != null ? Boolean.parseBoolean(obj.toString())
                                : null;
                    }
                }.unPackData(json);
                if (result == null)
                    result = new TCMResult<Boolean>();

                // 状态切换后，若选中的服务应用发生变化则重启服务
                boolean success = result.isSuccess() && Boolean.TRUE.equals(result.getData());
                if (success) {
                    String currentPackage = this.context.getPackageName();
                    if (isOpen) {
                        // The chosen service app is read before and after enabling. For example,
                        // if "com.a" was chosen and enabling makes this package "com.b" the
                        // choice, com.a's service is stopped and com.b's is started. If the choice
                        // moves to some third app, nothing restarts.
                        String olderChooseApp = SDKHelper.chooseService(this.context, false).appname;
                        SDKHelper.enableClient(this.context);
                        String nowChooseApp = SDKHelper.chooseService(this.context, false).appname;
                        if (!olderChooseApp.equals(nowChooseApp) && nowChooseApp.equals(currentPackage)) {
                            ServiceChooseHelper.stopService(this.context, olderChooseApp);
                            ServiceChooseHelper.startService(this.context, nowChooseApp);
                        }
                    } else {
                        // On disable, a restart happens only when this package was the chosen host
                        // and the choice moved elsewhere: the old host is stopped and the new one
                        // is started.
                        String olderChooseApp = SDKHelper.chooseService(this.context, false).appname;
                        SDKHelper.disableClient(this.context);
                        String nowChooseApp = SDKHelper.chooseService(this.context, false).appname;
                        if (!olderChooseApp.equals(nowChooseApp) && olderChooseApp.equals(currentPackage)) {
                            ServiceChooseHelper.stopService(this.context, olderChooseApp);
                            ServiceChooseHelper.startService(this.context, nowChooseApp);
                        }
                    }
                }


            }
        }
        return result;
    }


    @Override
    public TCMResult<Boolean> unsetTag(String tag) {
        checkContext();
        throwIfOnMainThread();

        TCMResult<Boolean> result = new TCMResult<Boolean>();
        if (!hasAppkeyAndSign()) {
            result.setCode(98);
            return result;
        }

        String appkey = getAppKey();
        String clientSecret = getClientSecret();
        CallTcmsParam param = new CallTcmsParam(appkey,clientSecret);
        param.str1 = tag;
        ResultMessage message = this.callPushService(param.toString(),"xpushnative://xpush/unsetTag");

        if(message != null){
            String json = message.getResult();
            if (!TextUtils.isEmpty(json)) {
                result = new TCMResultParser<Boolean>() {
                    @Override
                    protected Boolean convertData(Object obj) {
                        return obj != null ? Boolean.parseBoolean(obj.toString())
                                : null;
                    }
                }.unPackData(json);
                if (result == null)
                    result = new TCMResult<Boolean>();
            }
        }
        return result;
    }

    /**
     * Uses the appkey from the manifest meta-data.
     */
    TCMResult<Boolean> unRegClientId() {
        return unRegClientId(getAppKey());
    }

    /**
     * The appkey itself is the payload rather than a CallTcmsParam string. The manifest must still
     * hold both appkey and clientsecret, even when an appkey is passed in.
     */
    TCMResult<Boolean> unRegClientId(String appkey) {
        PushLog.i(TAG, "unRegClientId for:" + appkey);
        checkContext();
        throwIfOnMainThread();

        TCMResult<Boolean> result = new TCMResult<Boolean>();
        if (!hasAppkeyAndSign()) {
            result.setCode(98);
            return result;
        }

        ResultMessage message = this.callPushService(appkey,"xpushnative://xpush/unregClientId");

        if (message != null) {
            String json = message.getResult();
            if (!TextUtils.isEmpty(json)) {
                result = new TCMResultParser<Boolean>() {
                    @Override
                    protected Boolean convertData(Object obj) {
                        return obj != null ? Boolean.parseBoolean(obj.toString())
                                : null;
                    }
                }.unPackData(json);
                if (result == null)
                    result = new TCMResult<Boolean>();
            }
        }
        return result;
    }

    /**
     * 解析消息类型
     */
    @Override
    public String getMessageType(Intent intent) {
        // Returns null when the intent has no xpush_type extra.
        return intent.getStringExtra("xpush_type");
    }

    public long getMessageId(Intent intent) {
        // Returns 0 when the intent carries no xpush_msg_id extra.
        return intent.getLongExtra("xpush_msg_id", 0L);
    }

    /**
     * 解析消息具体内容
     */
    @Override
    public String getMessage(Intent intent) {
        // Returns null when the xpush_data extra is absent.
        return intent.getStringExtra("xpush_data");
    }

    @Override
    public TCMResult<Boolean> enablePush() {
        return enablePush(true);
    }

    @Override
    public TCMResult<Boolean> disablePush() {
        return enablePush(false);
    }

    @Override
    public void setNoticeAppIcon(int icon) {
        // This static field is shared by all notification code, so it affects every notification
        // built after this call.
        NotificationAppConfig.appIcon = icon;
    }

    @Override
    public void setNoticeSound(int sound) {
        NotificationAppConfig.appNoticeSound = sound;
    }

    private void throwIfOnMainThread() {
        // Comparing loopers detects the UI thread. Request methods block on callPushService's
        // reply, so they reject that thread with IllegalStateException.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("TCMSManager must be invoked not in the main thread.");
        }
    }

    /** {@inheritDoc} */
    @Override
    public long getServiceTime() {
        // This call does not need init's context check. It starts from the local clock and
        // replaces that value only with a successful, positive server time. A reply whose data is
        // 0, negative or absent keeps System.currentTimeMillis().
        throwIfOnMainThread();

        long result = System.currentTimeMillis();
        // This request has no payload, so null is passed.
        ResultMessage message = this.callPushService(null,"xpushnative://xpush/getServiceTime");
        if (message != null) {
            String json = message.getResult();
            if (!TextUtils.isEmpty(json)) {
                TCMResult<Long> obj = new TCMResultParser<Long>() {
                    @Override
                    protected Long convertData(Object obj) {
                        return obj != null ? Long.parseLong(obj.toString()) : null;
                    }
                }.unPackData(json);
                if (obj == null)
                    obj = new TCMResult<Long>();
                if (obj.isSuccess()) {
                    Long serviceTime = obj.getData();
                    if (serviceTime != null && serviceTime > 0)
                        result = serviceTime;
                }
            }
        }
        return result;
    }

    /**
     * The call is fire-and-forget on a new thread, so it may run on the main thread. The type
     * travels as decimal text, for example 2 becomes "2", and any reply is discarded.
     */
    public void setDebug(final int type) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                XPushManager.this.callPushService("" + type,"xpushnative://xpush/setDebug");
            }
        })).start();
    }
    public void switchEnv(TcmsEnvType typeEnv) {
        // The enum ordinal is both sent and stored, so reordering TcmsEnvType constants changes
        // which environment stored values refer to.
        final int k = typeEnv.ordinal();
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // This runs on its own thread, concurrently with the preference write below, so
                // the two can finish in either order.
                XPushManager.this.callPushService("" + k,"xpushnative://xpush/switchEnv");
            }
        })).start();

        SharedPreferences c = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = c.edit();
        // Clears the cached client id so the next getClientId requests one for the new
        // environment. TCMS_ENV is the key that getCurrentEnv reads.
        editor.putString("push_client_id_key", "");
        editor.putInt("TCMS_ENV", k);
        editor.commit();
    }

    /**
     * 立即上传日志
     */
    public void uploadLogFile() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // The log upload is fire-and-forget on a new thread, with an empty payload.
                XPushManager.this.callPushService("","xpushnative://xpush/fileLogUpload");
            }
        })).start();
    }

    /**
     * 提交用户行为事件到推送服务
     */
    public void commitEvent(int type, String eventId, String page, String arg1, String arg2, String arg3, Properties keyValues, boolean report, String appKey) {
        // The service is started directly with an Intent instead of through callPushService. Null
        // page and arg values become empty strings. The appkey extra is added only when it is
        // non-empty.
        throwIfOnMainThread();

        Intent intent = new Intent();
        intent.putExtra("command", "xpushnative://xpush/userTrackEvent?null");
        intent.putExtra("log_type", type);
        intent.putExtra("log_event_id", eventId);
        intent.putExtra("log_page", page == null ? "" : page);
        intent.putExtra("log_arg1", arg1 == null ? "" : arg1);
        intent.putExtra("log_arg2", arg2 == null ? "" : arg2);
        intent.putExtra("log_arg3", arg3 == null ? "" : arg3);
        if(!TextUtils.isEmpty(appKey)){
            intent.putExtra("log_appkey", appKey);
        }
        intent.putExtra("log_with_report", report);

        if (keyValues != null && !keyValues.isEmpty()) {
            // Each property becomes an intent extra named by its key; keys and values are cast to
            // String.
            for (Map.Entry<Object, Object> entry : keyValues.entrySet()) {
                intent.putExtra((String) entry.getKey(), (String) entry.getValue());
            }
        }
        // The intent targets the TCMSService class inside whichever package chooseService
        // currently picks, so events reach the app hosting the service.
        String packageName = ServiceChooseHelper.chooseService(context, false).appname;
        intent.setComponent(new ComponentName(packageName, TCMSService.class.getName()));
        context.startService(intent);
    }

    private String getAppKey() {
        // Both credentials come from application meta-data, not from code or preferences.
        return SDKUtils.getAppMeta(context, "appkey");
    }

    private String getClientSecret() {
        return SDKUtils.getAppMeta(context, "clientsecret");
    }

    private boolean hasAppkeyAndSign(){
        String appkey = this.getAppKey();
        String sign = this.getClientSecret();
        // A null or empty value for either one makes request methods return code 98 without
        // contacting the service.
        return !TextUtils.isEmpty(appkey) && !TextUtils.isEmpty(sign);
    }

    public void stopService() {
        VConnManager.getInstance().stopService();
    }

    public void startService(){
        VConnManager.getInstance().startService();
    }

    public TcmsEnvType getCurrentEnv() {
        // The default of 0 selects the first TcmsEnvType constant when nothing has been stored. A
        // stored value at or beyond the number of constants falls back to ONLINE.
        int env = PreferenceManager.getDefaultSharedPreferences(context).getInt("TCMS_ENV", 0);
        if (env < TcmsEnvType.values().length) {
            return TcmsEnvType.values()[env];
        } else {
            return TcmsEnvType.ONLINE;
        }
    }
}
