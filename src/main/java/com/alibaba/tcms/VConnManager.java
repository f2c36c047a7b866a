package com.alibaba.tcms;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.alibaba.tcms.client.ResultMessage;
import com.alibaba.tcms.client.ServiceChooseHelper;
import com.alibaba.tcms.service.TCMSService;
import com.alibaba.tcms.utils.PushLog;
import com.alibaba.tcms.utils.SDKUtils;
import com.alibaba.tcms.vconn.AppInstallListener;
import com.alibaba.tcms.vconn.ChannelConnectionListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The client's channel to TCMSService. init registers this app as a push client, listens to the
 * service's broadcasts (channel status for the ChannelConnectionListener, the rest for
 * TCMListenerManager) and to package changes, and starts the service. callPushService sends one
 * command to the TCMSService of the chosen app and waits for its reply.
 */
public class VConnManager {
    private static final String TAG = VConnManager.class.getSimpleName();
    /** How long callPushService waits for the service's reply. */
    private static final long CALL_TIMEOUT_MILLIS = 10 * 1000L;
    /** Channel key of the service's own connection broadcasts, meant for every client. */
    private static final String CHANNEL_KEY_ALL = "ALL";
    private static final VConnManager instance = new VConnManager();

    private Context context;
    private String channelKey;
    private ChannelConnectionListener channelListener;
    private AppInstallListener appInstallListener;

    private final BroadcastReceiver channelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key = intent.getStringExtra(PushConstant.PUSH_CHANNEL_KEY);
            if (channelListener == null || !(CHANNEL_KEY_ALL.equals(key) || channelKey.equals(key))) {
                return;
            }
            String type = intent.getStringExtra(PushConstant.XPUSH_TYPE);
            if (PushConstant.TCMS_CHANNEL_CONNECTION_SUCCESS.equals(type)) {
                channelListener.channelConnectSuccess();
            } else if (PushConstant.TCMS_CHANNEL_CONNECTION_FAILS.equals(type)) {
                channelListener.channelConnectFails();
            }
        }
    };

    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Uri data = intent.getData();
            if (data == null || appInstallListener == null) {
                return;
            }
            String packageName = data.getSchemeSpecificPart();
            if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
                appInstallListener.replaceApp(context, packageName);
            } else if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                appInstallListener.removeApp(context, packageName);
            }
        }
    };

    private VConnManager() {
    }

    public static VConnManager getInstance() {
        return instance;
    }

    public synchronized void init(Context context, ChannelConnectionListener channelListener,
            AppInstallListener appInstallListener) {
        if (this.context != null) {
            // a new init replaces the earlier one's receivers
            try {
                this.context.unregisterReceiver(channelReceiver);
                this.context.unregisterReceiver(TCMListenerManager.getInstance());
                this.context.unregisterReceiver(packageReceiver);
            } catch (IllegalArgumentException e) {
                PushLog.w(TAG, e);
            }
        }
        this.context = context;
        this.channelListener = channelListener;
        this.appInstallListener = appInstallListener;
        // the listener's class name tells this client's start requests apart, as XPushManager
        // sends it with its own start
        this.channelKey = channelListener.getClass().getName();

        ServiceChooseHelper.checkServiceAndReg(context, SDKUtils.getAppMeta(context, PushConstant.TCMS_META_APP_KEY));

        IntentFilter filter = new IntentFilter(PushConstant.PUSH_BROADCAST_ACTION);
        // only a sender holding the signature permission, as TCMSService does, reaches them
        context.registerReceiver(channelReceiver, filter, PushConstant.PUSH_BROADCAST_PERMISSION, null);
        context.registerReceiver(TCMListenerManager.getInstance(), filter, PushConstant.PUSH_BROADCAST_PERMISSION, null);
        IntentFilter packages = new IntentFilter();
        packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packages.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packages.addDataScheme("package");
        context.registerReceiver(packageReceiver, packages);

        startService();
    }

    /**
     * Sends command (an "xpushnative://xpush/..." uri) with payload as its query to TCMSService and
     * waits for the reply; null when none comes in time.
     */
    public ResultMessage callPushService(String payload, String command) {
        String uri = payload == null ? command : command + "?" + Uri.encode(payload);
        final CountDownLatch replied = new CountDownLatch(1);
        final String[] data = new String[1];
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                data[0] = resultData == null ? null : resultData.getString(PushConstant.XPUSH_RECEIVER_DATA);
                replied.countDown();
            }
        };
        Intent intent = new Intent();
        intent.putExtra("command", uri);
        intent.putExtra("receiver", receiver);
        String appName = ServiceChooseHelper.chooseService(context, false).appname;
        intent.setComponent(new ComponentName(appName, TCMSService.class.getName()));
        context.startService(intent);
        try {
            if (!replied.await(CALL_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                PushLog.w(TAG, "no reply from TCMSService of " + appName + " to " + command);
                return null;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        return new ResultMessage(data[0]);
    }

    public void startService() {
        ServiceChooseHelper.startService(context, channelKey);
    }

    public void stopService() {
        ServiceChooseHelper.stopService(context);
    }

    /**
     * Native request (in TCMSService's process) for a heartbeat: the service's receiver sends it.
     */
    public void sendHeartbeat() {
        Context service = TCMSService.getAppContext();
        Intent intent = new Intent(PushConstant.TCMS_SERVICE_BROADCAST_ACTION);
        intent.setPackage(service.getPackageName());
        service.sendBroadcast(intent);
    }

    /**
     * Native report (in TCMSService's process) of the channel status.
     */
    public void sendTcmsStatus(int status) {
        TCMSStatusManager.getInstance().setStatus(status);
    }
}
