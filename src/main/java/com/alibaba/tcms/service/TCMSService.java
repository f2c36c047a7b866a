/*
 * Runs the push service process: on creation it loads the native library, sets up the environment
 * and logging, connects the push channel through TCMPushIO and watches network changes, and
 * afterwards serves command intents from client apps. Each command intent carries a URI string in
 * its "command" extra, which sUriMatcher turns into a code. The start, stop and user-track codes
 * are handled inline; every other code goes to the Action registered in processors, which replies
 * through the caller's ResultReceiver. Push data and connection status arrive through a
 * PushDataListener whose work is posted to the shared local handler, and results reach client apps
 * as com.alibaba.tcms.TCMSRECEIVER broadcasts. TCMSStatusManager holds the status that both paths
 * read and write.
 */
package com.alibaba.tcms.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.alibaba.tcms.DefaultClientManager;
import com.alibaba.tcms.DeviceInvalidCallback;
import com.alibaba.wxlib.store.PersistManager;
import com.alibaba.tcms.PushDataListener;
import com.alibaba.tcms.TCMPushIO;
import com.alibaba.tcms.TCMResult;
import com.alibaba.tcms.TCMSStatusManager;
import com.alibaba.tcms.WakeupAlarmManager;
import com.alibaba.tcms.action.Action;
import com.alibaba.tcms.action.AppStatusAction;
import com.alibaba.tcms.action.BindAliasAction;
import com.alibaba.tcms.action.ClientIdAction;
import com.alibaba.tcms.action.FileLogUploadAction;
import com.alibaba.tcms.action.LoginStatusAction;
import com.alibaba.tcms.action.ServiceTimeAction;
import com.alibaba.tcms.action.SetDebugAction;
import com.alibaba.tcms.action.SwitchEnvAction;
import com.alibaba.tcms.action.TagAction;
import com.alibaba.tcms.action.TagUnsetAction;
import com.alibaba.tcms.action.UnRegClientIdAction;
import com.alibaba.tcms.action.UnbindAliasAction;
import com.alibaba.tcms.client.SDKHelper;
import com.alibaba.tcms.env.EnvManager;
import com.alibaba.tcms.env.TcmsEnvType;
import com.alibaba.tcms.heart.HeartbeatManager;
import com.alibaba.tcms.network.CommuType;
import com.alibaba.tcms.network.NetworkChangedListener;
import com.alibaba.tcms.network.NetworkManager;
import com.alibaba.tcms.track.CrashHandler;
import com.alibaba.tcms.track.EventTrackManager;
import com.alibaba.tcms.track.SdkBaseInfoHelper;
import com.alibaba.tcms.util.PhoneState;
import com.alibaba.tcms.utils.AppCheckUtil;
import com.alibaba.tcms.utils.NetworkUtil;
import com.alibaba.tcms.utils.PushLog;
import com.alibaba.tcms.utils.SDKUtils;
import com.alibaba.wxlib.jnilib.SoInstallMgrSdk;
import com.alibaba.wxlib.util.SysUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TCMS Service
 */
public class TCMSService extends TCMSIntentService {
    private final static String TAG = TCMSService.class.getSimpleName();
    /**
     * Set only when a serviceStop command arrives; onDestroy reads it to decide whether to also
     * stop push and monitoring.
     */
    private boolean userQuit;
    /**
     * Handler taken from LocalHandlerManager in onCreate; push callbacks and network setup are
     * posted to it, so they run one at a time in posting order.
     */
    private Handler handler;

    /**
     * Codes returned by sUriMatcher for each command path; start, stop and user-track are handled
     * directly in onHandleIntentImpl, the rest are keys into processors.
     */
    private static final int SERVICE_START_CODE = 1;
    private static final int SERVICE_STOP_CODE = 2;
    private static final int SERVICE_GETCLIENTID_CODE = 3;
    private static final int SERVICE_SETTAGS_CODE = 4;
    private static final int SERVICE_SETAPPSTAUTS_CODE = 5;
    private static final int SERVICE_UNREGCLIENT_CODE = 6;
    private static final int SERVICE_UNSET_TAG_CODE = 7;
    private static final int SERVICE_GET_SERVICE_TIME_CODE = 8;
    private static final int SERVICE_GET_SERVICE_LOGIN_STATUS_CODE = 9;
    private static final int SERVICE_SWITCH_ENV_CODE = 10;
    private static final int SERVICE_USER_TRACK_CODE = 11;
    private static final int SERVICE_BIND_ALIAS_CODE = 12;
    private static final int SERVICE_UNBIND_ALIAS_CODE = 13;
    private static final int SERVICE_SETDEBUG_CODE = 14;
    private static final int SERVICE_FILE_LOG_UPLOAD_CODE = 15;
    /**
     * 1000*60*60*24 = 86,400,000 ms, which still fits in an int; setHeartbeartInterval divides
     * elapsed time by it to count whole days since the last heartbeat sync.
     */
    private static final int CHECH_HEARTBEAT_INTERVAL = 1000 * 60 * 60 * 24;//current set 1 day
    private static final String XPUSH = "xpush";
    private static final String LOG_TYPE = "log_type";
    private static final String LOG_EVENT_ID = "log_event_id";
    private static final String LOG_PAGE = "log_page";
    private static final String LOG_ARG1 = "log_arg1";
    private static final String LOG_ARG2 = "log_arg2";
    private static final String LOG_ARG3 = "log_arg3";
    private static final String LOG_APPKEY = "log_appkey";
    private static final String LOG_WITH_REPORT = "log_with_report";
    private static final String LOG_COMMAND = "command";
    /**
     * Extra keys that doLogEvent reads as named arguments; every other extra key is copied into
     * the event's properties.
     */
    private static Set<String> LOG_ARGS_SET = new HashSet<String>();
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Application context stored in onCreate; it stays null until the first service instance is
     * created.
     */
    private static Context sContext;
    /**
     * Created with the instance, registered in onCreate and unregistered in onDestroy, so the two
     * calls must stay paired.
     */
    private TcmsServiceReceiver mServiceReceiver = new TcmsServiceReceiver();

    /**
     * Command code to Action handler; a code with no entry is answered with result code 4 by
     * onHandleIntentImpl.
     */
    private Map<Integer, Action> processors = new HashMap<Integer, Action>();

    static {

        // Path strings must equal what clients put in the command URI exactly, including the
        // spelling "setAppStauts".
        sUriMatcher.addURI(XPUSH, "serviceStart", SERVICE_START_CODE);
        sUriMatcher.addURI(XPUSH, "serviceStop", SERVICE_STOP_CODE);
        sUriMatcher.addURI(XPUSH, "getClientId", SERVICE_GETCLIENTID_CODE);
        sUriMatcher.addURI(XPUSH, "setTags", SERVICE_SETTAGS_CODE);
        sUriMatcher.addURI(XPUSH, "setAppStauts", SERVICE_SETAPPSTAUTS_CODE);
        sUriMatcher.addURI(XPUSH, "unregClientId", SERVICE_UNREGCLIENT_CODE);
        sUriMatcher.addURI(XPUSH, "unsetTag", SERVICE_UNSET_TAG_CODE);
        sUriMatcher.addURI(XPUSH, "getServiceTime", SERVICE_GET_SERVICE_TIME_CODE);
        sUriMatcher.addURI(XPUSH, "getLoginStatus", SERVICE_GET_SERVICE_LOGIN_STATUS_CODE);
        sUriMatcher.addURI(XPUSH, "switchEnv", SERVICE_SWITCH_ENV_CODE);
        sUriMatcher.addURI(XPUSH, "userTrackEvent", SERVICE_USER_TRACK_CODE);
        sUriMatcher.addURI(XPUSH, "bindAlias", SERVICE_BIND_ALIAS_CODE);
        sUriMatcher.addURI(XPUSH, "unbindAlias", SERVICE_UNBIND_ALIAS_CODE);
        sUriMatcher.addURI(XPUSH, "setDebug", SERVICE_SETDEBUG_CODE);
        sUriMatcher.addURI(XPUSH, "fileLogUpload", SERVICE_FILE_LOG_UPLOAD_CODE);

        // LOG_APPKEY is not in this set, so an appkey extra is both passed to commitEvent and
        // copied into the properties.
        LOG_ARGS_SET.add(LOG_TYPE);
        LOG_ARGS_SET.add(LOG_COMMAND);
        LOG_ARGS_SET.add(LOG_EVENT_ID);
        LOG_ARGS_SET.add(LOG_PAGE);
        LOG_ARGS_SET.add(LOG_ARG1);
        LOG_ARGS_SET.add(LOG_ARG2);
        LOG_ARGS_SET.add(LOG_ARG3);
        LOG_ARGS_SET.add(LOG_WITH_REPORT);

    }

    /**
     * Fills processors with one Action per dispatchable code; some actions get this service at
     * construction, and all get it again through setContext before each call.
     */
    public TCMSService() {
        super(TCMSService.class.getName());
        processors.put(SERVICE_GETCLIENTID_CODE, new ClientIdAction());
        processors.put(SERVICE_SETTAGS_CODE, new TagAction(this));
        processors.put(SERVICE_SETAPPSTAUTS_CODE, new AppStatusAction(this));
        processors.put(SERVICE_UNREGCLIENT_CODE, new UnRegClientIdAction());
        processors.put(SERVICE_UNSET_TAG_CODE, new TagUnsetAction(this));
        processors.put(SERVICE_GET_SERVICE_TIME_CODE, new ServiceTimeAction());
        processors.put(SERVICE_GET_SERVICE_LOGIN_STATUS_CODE, new LoginStatusAction());
        processors.put(SERVICE_SWITCH_ENV_CODE, new SwitchEnvAction());
        processors.put(SERVICE_BIND_ALIAS_CODE, new BindAliasAction(this));
        processors.put(SERVICE_UNBIND_ALIAS_CODE, new UnbindAliasAction(this));
        processors.put(SERVICE_SETDEBUG_CODE, new SetDebugAction());
        processors.put(SERVICE_FILE_LOG_UPLOAD_CODE, new FileLogUploadAction());
    }

    /**
     * Leaves processors empty, so a service built this way answers every dispatched command with
     * result code 4.
     */
    public TCMSService(String name) {
        super(name);
    }

    /**
     * Returns null until onCreate has run in this process.
     */
    public static Context getAppContext() {
        return sContext;
    }

    /**
     * Setup order matters: the context and SysUtil come first, logging before the components that
     * log, and the handler before the push listener, because the listener's callbacks post to it.
     */
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        SysUtil.setApplication(sContext);

        // The native library must be installed and loaded before TCMPushIO, which the code below
        // starts, is used.
        SoInstallMgrSdk.init(this);
        SoInstallMgrSdk.initSo("wxim", 14334076);

        boolean debug = SDKUtils.isDebug(this);

        PushLog.d(TAG, "onCreate.------------with debug:" + debug);

        // Only debug builds restore a saved environment choice and start the logcat reader thread;
        // other builds keep the default environment and use log level 255.
        if (debug) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            int savedEnvOridinal = sp.getInt("TCMS_ENV", 0);
            TcmsEnvType env = TcmsEnvType.ONLINE;
            // An ordinal at or past the number of TcmsEnvType constants falls back to ONLINE; the
            // default of 0 selects the first constant.
            if (savedEnvOridinal < TcmsEnvType.values().length) {
                env = TcmsEnvType.values()[savedEnvOridinal];
            }
            EnvManager.getInstance().setEnvType(env);
            PushLog.initLogLevel(3);
            PushLog.w(TAG, "onCreate.----------debug with env:" + env.name());
            // PushLog.runLogcat runs on its own thread so it does not block onCreate.
            Thread logThread = new Thread(new Runnable() {
                public void run() {
                    PushLog.runLogcat(TCMSService.this);
                }
            });
            logThread.start();
        } else {
            PushLog.initLogLevel(255);
        }

        DefaultClientManager.getInstance().init(this);

        PhoneState.getInstance().setApplication(getApplication());
        final Context context = this;
        EventTrackManager.init(context);
        CrashHandler.getInstance().init();

        // initHandler must come before getHandler, or the handler field would not be set when
        // callbacks post to it.
        LocalHandlerManager.getInstance().initHandler();
        handler = LocalHandlerManager.getInstance().getHandler();
        // Callbacks from TCMPushIO only hand their work to the handler, so delivery and status
        // changes run on the handler thread, not the caller's.
        final PushDataListener pushDataListener = new PushDataListener() {

            @Override
            public void onPushData(final long msgId, final String appKey, final String data, final boolean isOnline) {

                handler.post(new Runnable() {
                    public void run() {
                        // A message with an empty payload or empty appKey is only logged and never
                        // delivered.
                        if (!TextUtils.isEmpty(data) && !TextUtils.isEmpty(appKey)) {

                            // The appKey "1" goes to DefaultClientManager inside this process and
                            // is never broadcast.
                            if ("1".equals(appKey)) {
                                DefaultClientManager.getInstance().onPushData(msgId, appKey, data);
                            } else {

                                // Looks up the package registered for the appKey; that package
                                // name is used both to check the app and to target the broadcast.
                                final String appName = SDKHelper.getAppName(TCMSService.this, appKey);

                                // With no package known for the appKey, the key is unregistered,
                                // event "12" is committed with an empty appname, and the message
                                // is dropped.
                                if (TextUtils.isEmpty(appName)) {

                                    PushLog.i(TAG, "appName is empty for appKey:" + appKey);
                                    TCMPushIO.getInstance().unregClientId(appKey);

                                    Properties properties = new Properties();
                                    properties.setProperty("appname", appName == null ? "" : appName);
                                    properties.setProperty("time", TCMPushIO.getInstance().getServiceTime() + "");

                                    EventTrackManager.getEventTrack().commitEvent("12", null, msgId + "", null, null, properties, true, null);

                                    return;
                                }

                                PushLog.d(TAG, data + "---with appName:" + appName + "---appKey:" + appKey);

                                // If the target app no longer has its TCM service, event "12" is
                                // committed and the appKey unregistered; the unregistration runs
                                // on a new thread so the handler is not held up.
                                boolean exist = AppCheckUtil.isTCMServiceExists(TCMSService.this, appName);

                                if (!exist) {

                                    Properties properties = new Properties();
                                    properties.setProperty("appname", appName);
                                    properties.setProperty("time", TCMPushIO.getInstance().getServiceTime() + "");

                                    EventTrackManager.getEventTrack().commitEvent("12", null, msgId + "", null, null, properties, true, null);

                                    PushLog.i(TAG, "service is not exists for:" + appName);
                                    new Thread(new Runnable() {
                                        public void run() {

                                            TCMPushIO.getInstance().unregClientId(appKey);
                                            SDKHelper.unRegClient(TCMSService.this, appName);
                                        }
                                    }).start();

                                    return;
                                }

                                // The properties are built before parsing the payload, so they go
                                // into whichever event, online or offline, is committed below.
                                Properties properties = new Properties();
                                properties.setProperty("msgId", msgId + "");
                                properties.setProperty("appKey", appKey);
                                properties.setProperty("appname", appName);
                                properties.setProperty("time", TCMPushIO.getInstance().getServiceTime() + "");

                                try {
                                    String eventId = null;
                                    int ack = 0;
                                    // The getInt("type") result is discarded, but it throws
                                    // JSONException when "type" is missing or not an integer, so
                                    // such a payload is logged and not delivered.
                                    JSONObject jb = new JSONObject(data);
                                    jb.getInt("type");
                                    if (jb.has("eventid")) {
                                        eventId = jb.getString("eventid");
                                    }
                                    if (jb.has("ack")) {
                                        ack = jb.getInt("ack");
                                    }

                                    // Online messages commit event "6" with the payload's eventid,
                                    // and ask for an immediate report only when ack is above 0
                                    // (ack 1 gives true, a missing ack gives 0 and false). Offline
                                    // messages commit event "11" and always ask for a report.
                                    if (isOnline) {
                                        EventTrackManager.getEventTrack().commitEvent("6", null, msgId + "", eventId, null, properties, ack > 0 ? true : false, null);
                                    } else {
                                        EventTrackManager.getEventTrack().commitEvent("11", null, msgId + "", null, null, properties, true, null);
                                    }
                                } catch (JSONException e) {
                                    PushLog.e(TAG, e);
                                    return;
                                }

                                // Delivery broadcast scoped to the target package; it carries the
                                // raw JSON payload, the type NOTICE_TYPE and the message id.
                                Intent intent = new Intent("com.alibaba.tcms.TCMSRECEIVER");
                                intent.setPackage(appName);
                                intent.putExtra("xpush_data", data);
                                intent.putExtra("xpush_type", "NOTICE_TYPE");
                                intent.putExtra("xpush_msg_id", msgId);
                                TCMSService.this.sendBroadcast(intent);
                            }

                        } else {
                            PushLog.i(TAG, "appId:" + appKey + "----data is empty");
                        }
                    }
                });
            }

            @Override
            public void onStatus(final int status, String data) {
                // Status values from the push layer map to TCMSStatusManager states: 2 gives 1 and
                // takes the login wake lock; 1 gives 3 with a connected broadcast; 0 gives 4 with
                // no broadcast, because sendConnectStatusBroadcast ignores 4; 3 stops push and
                // monitoring.
                PushLog.d(TAG, "onStatus:" + status + "---data:" + data);
                handler.post(new Runnable() {
                    public void run() {
                        if (status == 2) {
                            WakeupAlarmManager.getInstance(TCMSService.this).acquireLoginWakeLock();
                            TCMSStatusManager.getInstance().setStatus(1);
                        } else if (status == 1) {
                            // A null appName leaves the broadcast without a package, so it reaches
                            // all receivers, and "ALL" is sent as the channel key.
                            sendConnectStatusBroadcast(3, null, "ALL");
                            TCMSStatusManager.getInstance().setStatus(3);
                            // The wake lock taken on status 2 is released on either outcome, 1 or
                            // 0.
                            WakeupAlarmManager.getInstance(TCMSService.this).releaseLoginWakeLock();
                        } else if (status == 0) {
                            sendConnectStatusBroadcast(4, null, "ALL");
                            TCMSStatusManager.getInstance().setStatus(4);
                            WakeupAlarmManager.getInstance(TCMSService.this).releaseLoginWakeLock();
                        } else if (status == 3) {
                            TCMPushIO.getInstance().stopPush();
                            TCMPushIO.getInstance().stopMonitor();
                        }

                    }
                });
            }
        };
        // The listener is registered before monitoring and push start, so the first callbacks have
        // a target.
        TCMPushIO.getInstance().onPushData(this, pushDataListener);
        TCMPushIO.getInstance().startMonitor(this);
        boolean network = NetworkUtil.isNetworkAvailable(this);
        PushLog.d(TAG, "current network avaliable---------:" + network);
        // Push starts here only when a network is up now; otherwise the network listener below
        // starts it once connectivity returns.
        if (network) {
            TCMPushIO.getInstance().startPush(this);
            try {
                // Blocks onCreate for 300 ms after starting push; an interruption is only printed.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // stopAwake in onDestroy undoes this.
        WakeupAlarmManager.getInstance(this).startAwake();

        // Network setup runs on the handler thread, after any push callbacks already posted there.
        handler.post(new Runnable() {
            public void run() {
                NetworkManager.getInstance().init(TCMSService.this);
                NetworkManager.getInstance().addNetworkChangedListener(new NetworkChangedListener() {
                    @Override
                    public void changeNetwork(CommuType type) {
                        // The first listener starts push on any valid network and, on loss, sets
                        // status 2 and stops push.
                        boolean network = type.isValidNetworkStatus();
                        PushLog.i(TAG, "network type:" + type.getType());
                        if (network) {
                            PushLog.i(TAG, "network change---");
                            TCMPushIO.getInstance().startPush(TCMSService.this);
                        } else {
                            TCMSStatusManager.getInstance().setStatus(2);
                            TCMPushIO.getInstance().stopPush();
                        }
                    }
                });
                //add heart listener
                NetworkManager.getInstance().addNetworkChangedListener(new NetworkChangedListener() {
                    public void changeNetwork(CommuType type) {
                        if (type.isValidNetworkStatus()) {
                            PushLog.d(TAG, "setHearbeatInterval---------:" + type);
                            setHeartbeartInterval(type);
                        }
                    }
                });

                // Applies the heartbeat for the network current at startup, since the listeners
                // only react to later changes.
                CommuType current = NetworkManager.getInstance().getLastCommuType();
                SdkBaseInfoHelper.getInstance().setNetwork(current);

                PushLog.d(TAG, "current commu type is---------:" + current);
                if (current.isValidNetworkStatus()) {
                    PushLog.d(TAG, "setHearbeatInterval---------:" + current);
                    setHeartbeartInterval(current);
                }

            }
        });

        //注册Service的广播Receiver
        IntentFilter mFilter = new IntentFilter();
        // Only the heartbeat action is registered; TcmsServiceReceiver triggers a heartbeat when
        // it arrives.
        mFilter.addAction("com.alibaba.tcms.TCMSHEARTBEATACTION");
        registerReceiver(mServiceReceiver, mFilter);
        PushLog.d(TAG, "TCMSService onCreate, register TCMS_SERVICE_BROADCAST_ACTION receiver.");
    }

    /**
     * Looks up the heartbeat interval for the network type and passes it to TCMPushIO with a flag
     * set when at least a full day has passed since the date stored under that type's key.
     */
    private void setHeartbeartInterval(CommuType commuType) {
        Integer interval = HeartbeatManager.getInstance(this).getHeartbeat(commuType);
        // A null interval means no value is known for this type, and nothing is set.
        if (interval != null) {//add heart set
            // The key includes the network type, so each type keeps its own last-sync date; this
            // method reads it but does not write it.
            String DATE_KEY = "push_heart_sync_date_key_" + commuType.getType();
            long lastSyncDate = PersistManager.getInstance().getLong(this, DATE_KEY, 0);

            long now = System.currentTimeMillis();
            // Integer division counts whole days: synced 10 hours ago gives 36,000,000 /
            // 86,400,000 = 0 and the flag is false; 30 hours ago gives 1 and true; a missing date
            // defaults to 0, which gives a large count and true.
            long interval1 = (now - lastSyncDate) / CHECH_HEARTBEAT_INTERVAL;

            if (interval1 >= 1) {
                PushLog.d(TAG, "network change setHeartbeatInterval true interval:" + interval + "---lastSyncDate:" + lastSyncDate + " now:" + now);
                TCMPushIO.getInstance().setHeartbeatInterval(commuType.getType(), interval, true);
            } else {
                PushLog.d(TAG, "network change setHeartbeatInterval false interval:" + interval + "---lastSyncDate:" + lastSyncDate + " now:" + now);
                TCMPushIO.getInstance().setHeartbeatInterval(commuType.getType(), interval, false);
            }

        }
    }

    /**
     * Tears down what onCreate set up, then ends the process.
     */
    public void onDestroy() {
        super.onDestroy();
        EventTrackManager.uninit();
        LocalHandlerManager.getInstance().quit();
        unregisterReceiver(mServiceReceiver);
        PushLog.d(TAG, "onDestroy,------ userQuit:" + userQuit);
        WakeupAlarmManager.getInstance(this).stopAwake();
        NetworkManager.getInstance().recycle();
        // Push and monitoring are stopped only after an explicit serviceStop command; other
        // destructions leave them to the process exit below.
        if (userQuit) {
            TCMPushIO.getInstance().stopMonitor();
            TCMPushIO.getInstance().stopPush();
        }

        // Ends the whole process, so nothing placed after this line runs.
        System.exit(0);
    }

    /**
     * Called by the base class for each intent; any exception from handling is logged by message
     * and dropped, and no reply is sent from here.
     */
    protected void onHandleIntent(Intent intent) {
        try {
            onHandleIntentImpl(intent);
        } catch (Exception e) {
            PushLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Handles one command: the extra "command" is parsed as a URI, matched to a code, handled
     * inline or dispatched to an Action, and answered through the ResultReceiver.
     */
    private void onHandleIntentImpl(final Intent intent) {
        if (intent == null) {
            return;
        }

        String command = intent.getStringExtra(LOG_COMMAND);
        PushLog.d(TAG, "onHandleIntent, ------- command=" + command);

        if (TextUtils.isEmpty(command)) {
            PushLog.i(TAG, "未取得相关命令");
            return;
        }

        // Only the authority and path decide the code; the query string is passed later to the
        // action's parser.
        Uri uri = Uri.parse(command);
        int code = sUriMatcher.match(uri);

        if (code == UriMatcher.NO_MATCH) {
            PushLog.i(TAG, "未取得匹配action");
            return;
        }

        // Start with withLogin set to 1 reports a login result to the app; any other value only
        // reports the current connection status.
        if (code == SERVICE_START_CODE) {

            Bundle extras = intent.getExtras();
            // getExtras is called without a null check; an exception here is caught in
            // onHandleIntent.
            int withLogin = extras.getInt("withLogin", 0);
            String appName = extras.getString("appName");
            String key = extras.getString("push_channel_key");

            PushLog.d(TAG, "onHandleIntent, appName:" + appName + "---currentCode:" + withLogin + "---appName:" + appName + "---channelKey:" + key);

            // An existing login is reported as success (code 0) without logging in again;
            // otherwise doLogin runs synchronously and its code is reported.
            if (withLogin == 1) {
                boolean loginSuccess = TCMSStatusManager.getInstance().isLogined();
                if (loginSuccess) {
                    sendLoginBroadcast(0, appName);
                } else {
                    int loginCode = doLogin();
                    PushLog.d(TAG, "onHandleIntent, loginCode" + loginCode);
                    sendLoginBroadcast(loginCode, appName);
                }

            } else {

                // Status 3 or above reports a connected channel, status 2 reports a failed one,
                // and lower values send nothing.
                int preStatus = TCMSStatusManager.getInstance().getStatus();
                if (preStatus >= 3) {
                    sendConnectStatusBroadcast(3, appName, key);
                } else if (2 == preStatus) {
                    sendConnectStatusBroadcast(2, appName, key);
                }

            }
            return;
        }

        //判断是不是要关闭Service
        if (code == SERVICE_STOP_CODE) {
            // Set before stopSelf so onDestroy sees it.
            userQuit = true;
            stopSelf();
            return;
        }

        //Log埋点
        if (code == SERVICE_USER_TRACK_CODE) {
            // User-track events need no ResultReceiver, so they are handled before the receiver
            // check.
            doLogEvent(intent);
            return;
        }

        // Every command from here on replies through this receiver; without one the command is
        // dropped without a reply.
        final ResultReceiver receiver = intent.getParcelableExtra("receiver");
        if (receiver == null) {
            PushLog.i(TAG, "receiver is null, please check!");
            return;
        }

        final String query = uri.getQuery();

        // Every error reply below uses result code -1 with a TCMResult string under "data": 4 for
        // an unknown type, 5 for no network, 8 for a failed login and 99 for an exception.
        final Action action = processors.get(code);
        if (action == null) {
            Bundle bundle = new Bundle();
            bundle.putString("data", new TCMResult<String>(4, "请求类型错误").toString());
            receiver.send(-1, bundle);
            return;
        }

        // Actions that need a login first require a network, then a login; an existing login is
        // reused, and any non-zero login code ends the request.
        if (action.checkLogin()) {
            if (!NetworkUtil.isNetworkAvailable(this)) {
                Bundle bundle = new Bundle();
                bundle.putString("data", new TCMResult<String>(5, "无网络可用").toString());
                receiver.send(-1, bundle);
                return;
            }

            if (!TCMSStatusManager.getInstance().isLogined()) {
                int loginCode = doLogin();
                if (loginCode != 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("data", new TCMResult<String>(8, "登录失败").toString());
                    receiver.send(-1, bundle);
                    return;
                }
            }
        }

        // setContext must run before process, since the action runs with this service as its
        // context.
        try {
            action.setContext(this);
            action.process(action.parser(query), receiver);
        } catch (Exception e) {
            PushLog.e(TAG, "onHandleIntent crash:", e);
            Bundle bundle = new Bundle();
            bundle.putString("data", new TCMResult<String>(99, e.getMessage()).toString());
            receiver.send(-1, bundle);
        }

    }

    /**
     * Logs in synchronously and returns TCMPushIO's code, which callers treat as success only when
     * it is 0.
     */
    private int doLogin() {

        return TCMPushIO.getInstance().loginWithSyncSeq(this, new DeviceInvalidCallback() {

            @Override
            public void callback(int code) {
                // The device-invalid broadcast ignores the callback's code and carries no package,
                // so it is not limited to one app.
                Intent intent = new Intent("com.alibaba.tcms.DEVICE_INVALID");
                TCMSService.this.sendBroadcast(intent);
            }
        });
    }

    /**
     * Code 0 sets status 5 and sends ENABLE, any other code sets status 4 and sends DISABLE, each
     * to the requesting app's package.
     */
    private void sendLoginBroadcast(int code, String appName) {
        if (code == 0) {
            TCMSStatusManager.getInstance().setStatus(5);
            Intent loginIntent = new Intent("com.alibaba.tcms.TCMSRECEIVER");
            loginIntent.putExtra("xpush_type", "com.alibaba.tcms.status.ENABLE");
            loginIntent.setPackage(appName);
            sendBroadcast(loginIntent);
        } else {
            TCMSStatusManager.getInstance().setStatus(4);
            Intent loginIntent = new Intent("com.alibaba.tcms.TCMSRECEIVER");
            loginIntent.putExtra("xpush_type", "com.alibaba.tcms.status.DISABLE");
            loginIntent.setPackage(appName);
            sendBroadcast(loginIntent);
        }
    }

    /**
     * Only service codes 3 (connected) and 2 (failed) send a broadcast; any other code, such as 4,
     * sends nothing.
     */
    private void sendConnectStatusBroadcast(int serviceCode, String appName, String key) {
        if (3 == serviceCode) {
            Intent connectionIntent = new Intent("com.alibaba.tcms.TCMSRECEIVER");
            // An empty appName or key is left out, so the broadcast is not scoped to a package or
            // channel.
            if (!TextUtils.isEmpty(appName)) {
                connectionIntent.setPackage(appName);
            }
            if (!TextUtils.isEmpty(key)) {
                connectionIntent.putExtra("push_channel_key", key);
            }
            connectionIntent.putExtra("xpush_type", "com.alibaba.tcms.channel.CONNECTIONED");
            sendBroadcast(connectionIntent);
        } else if (2 == serviceCode) {
            Intent connectionIntent = new Intent("com.alibaba.tcms.TCMSRECEIVER");
            if (!TextUtils.isEmpty(appName)) {
                connectionIntent.setPackage(appName);
            }
            if (!TextUtils.isEmpty(key)) {
                connectionIntent.putExtra("push_channel_key", key);
            }
            connectionIntent.putExtra("xpush_type", "com.alibaba.tcms.channel.CONNECTIONFAILS");
            sendBroadcast(connectionIntent);
        }
    }

    /**
     * Reads the named extras and commits one tracking event on a new thread, so the service's
     * worker is not blocked.
     */
    private void doLogEvent(final Intent intent) {

        Thread thread = new Thread(new Runnable() {
            public void run() {
                Bundle extras = intent.getExtras();
                int type = extras.getInt(LOG_TYPE);
                String page = extras.getString(LOG_PAGE);
                String event = extras.getString(LOG_EVENT_ID);
                String arg1 = extras.getString(LOG_ARG1);
                String arg2 = extras.getString(LOG_ARG2);
                String arg3 = extras.getString(LOG_ARG3);
                String appKey = null;
                if (extras.containsKey(LOG_APPKEY)) {
                    appKey = extras.getString(LOG_APPKEY);
                }
                boolean withReport = extras.getBoolean(LOG_WITH_REPORT);

                Properties properties = new Properties();

                // Every extra outside LOG_ARGS_SET, including any unrelated extras the caller
                // added, becomes an event property.
                Set<String> keySet = extras.keySet();
                for (String key : keySet) {
                    if (!LOG_ARGS_SET.contains(key)) {
                        properties.put(key, extras.get(key));
                    }
                }
                EventTrackManager.getEventTrack().commitEvent(type, event, page, arg1, arg2, arg3, properties, withReport, appKey);
            }
        });

        thread.start();
    }

    /**
     * Inner receiver registered in onCreate for the heartbeat action only.
     */
    class TcmsServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PushLog.d(TAG, "TcmsServiceReceiver receive a TCMS_SERVICE_BROADCAST_ACTION action." );

            // Other actions are only logged; a matching one asks TCMPush to send a heartbeat right
            // away.
            if ("com.alibaba.tcms.TCMSHEARTBEATACTION".equals(action)) {
                PushLog.i(TAG, "receive sendHeartbeat request,then do sendHeartbeat()");
                TCMPush.getInstance().sendHeartbeat();
            }
        }
    }
}
