/*
 * Wraps one shared push-channel object as a singleton client API that registers the device, signs
 * in, gets client ids, binds aliases and tags, and sends message receipts. Most calls time the
 * channel call with the wall clock, log it, and report a tracking event in category "10" with the
 * operation name, result code and elapsed milliseconds. The device id and key are cached in
 * persisted storage as one joined string. Login reads that cache and registers the device when it
 * is absent, then authenticates and, on success, registers a default client id once.
 */
package com.alibaba.tcms;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.tcms.env.EnvManager;
import com.alibaba.tcms.service.ITCMPushListener;
import com.alibaba.tcms.service.TCMPush;
import com.alibaba.tcms.track.EventTrackManager;
import com.alibaba.tcms.track.SdkBaseInfoHelper;
import com.alibaba.tcms.utils.PhoneInfo;
import com.alibaba.tcms.utils.PushLog;
import com.alibaba.wxlib.store.PersistManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 消息通道客户端操作API
 */
public final class TCMPushIO {

    private static final String TAG = TCMPushIO.class.getSimpleName();

    /**
     * Created eagerly at class load; the private constructor makes this the only instance.
     */
    private static final TCMPushIO instance = new TCMPushIO();

    /**
     * Fetched once and shared by every method, so listener, status and start/stop state all live
     * in this one object.
     */
    private static TCMPush push = TCMPush.getInstance();

    /**
     * Joins device id and key in the cached string, e.g. id "abc" and key "k1" are stored as
     * "abc___k1".
     */
    private static final String SPLIT_SIGN = "___";

    private static final int START_SEQ_ID = 1;

    /**
     * Set from elapsedRealtime on each successful login, so it counts from device boot and ignores
     * wall-clock changes.
     */
    private long bootTime;

    /**
     * Depth counter for the recursive retries in loginWithSyncSeq; every exit path of that retry
     * logic resets it to 0.
     */
    private int retryTime = 0;

    public static TCMPushIO getInstance() {
        return instance;
    }

    private TCMPushIO() {

    }

    /**
     * <pre>
     * 获取clientId
     * 
     * clientId归属于appKey,需要与appKey一起保存，在进行后续业务处理时，需要与appKey配套使用
     * </pre>
     * 
     * @param appKey
     * 
     * @param sign
     *            签名
     * @return 结果
     */
    public TCMResult<String> getClientId(String appKey, String sign) {
        // An empty sign is only logged; the request is still sent with it.
        if (TextUtils.isEmpty(sign)) {
            PushLog.d(TAG, "getClientID, sign不能为null");
        }
        TCMResult<String> result = new TCMResult<String>();
        // Filled by the channel as an output parameter and read only when the returned code is 0.
        StringBuffer clientId = new StringBuffer();
        int code = -1;

        long startTime = System.currentTimeMillis();
        code = push.getClientId(appKey, sign, clientId);
        long endTime = System.currentTimeMillis();
        // 埋点
        Properties pros = new Properties();
        pros.put("appKey", appKey);
        pros.put("signEmpty", "" + TextUtils.isEmpty(sign));
        PushLog.d(TAG, "getClientId spent time:" + (endTime - startTime) + "ms");
        result.setCode(code);
        // On failure the result carries only the non-zero code and no data.
        if (code == 0) {
            EventTrackManager.getEventTrack().commitLowEvent("10", null, "getClientId", "" + code,
                    "" + (endTime - startTime), pros, false);

            
            PushLog.d(TAG, "getclientId:" + clientId);
            result.setData(clientId.toString());
        } else {
            StringWriter writer = null;
            try {
                writer = new StringWriter();
                // The exception is never thrown; it exists only to capture the current call stack
                // as text for the failure event.
                RuntimeException exception = new RuntimeException("getClientId error");
                exception.printStackTrace(new PrintWriter(writer));
                String stackTrack = writer.toString();
                
                //上报埋点
                EventTrackManager.getEventTrack().commitLowEvent("10", null, "getClientId", "" + code,
                        "" + (endTime - startTime), pros, stackTrack, false);
                
            } catch (Exception e) {
                // Any error while reporting is logged and swallowed so the caller still gets the
                // result.
                PushLog.e("crashHandler", e);
            } finally {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * 
     * @param appKey
     * @param alias
     * @return 返回0表示成功
     */
    public int bindAlias(String appKey, String alias) {
        // Same pattern as the other alias and tag calls: time the channel call, report the event,
        // log the duration, return the raw code.
        long startTime = System.currentTimeMillis();
        int code = push.bindAlias(appKey, alias);
        long endTime = System.currentTimeMillis();

        // 埋点
        EventTrackManager.getEventTrack().commitLowEvent("10", null, "bindAlias", "" + code,
                "" + (endTime - startTime), null, false);
        PushLog.d(TAG, "bindAlias spent time:" + (endTime - startTime) + "ms");
        return code;
    }

    /**
     * 
     * @param appKey
     * @param alias
     * @return 返回0表示成功
     */
    public int unbindAlias(String appKey, String alias) {
        long startTime = System.currentTimeMillis();
        int code = push.unbindAlias(appKey, alias);
        long endTime = System.currentTimeMillis();

        // 埋点
        EventTrackManager.getEventTrack().commitLowEvent("10", null, "unbindAlias", "" + code,
                "" + (endTime - startTime), null, false);
        PushLog.d(TAG, "unbindAlias spent time:" + (endTime - startTime) + "ms");
        return code;
    }

    /**
     * 
     * @param appKey
     * @param tag
     * @return 返回0表示成功
     */
    public int setTag(String appKey, String tag) {
        long startTime = System.currentTimeMillis();
        int code = push.setTag(appKey, tag);
        long endTime = System.currentTimeMillis();

        // 埋点
        EventTrackManager.getEventTrack().commitLowEvent("10", null, "setTag", "" + code,
                "" + (endTime - startTime), null, false);
        PushLog.d(TAG, "setTag spent time:" + (endTime - startTime) + "ms with code:" + code);
        return code;
    }

    /**
     * 
     * @param appKey
     * @param tag
     * @return 返回0表示成功
     */
    public int unsetTag(String appKey, String tag) {
        long startTime = System.currentTimeMillis();
        int code = push.unsetTag(appKey, tag);
        long endTime = System.currentTimeMillis();

        // 埋点
        EventTrackManager.getEventTrack().commitLowEvent("10", null, "unsetTag", "" + code,
                "" + (endTime - startTime), null, false);
        PushLog.d(TAG, "unsetTag spent time:" + (endTime - startTime) + "ms with code:" + code);
        return code;
    }

    /**
     * <pre>
     * 注销客户端地址
     * </pre>
     * 
     * @param clientId
     * @return 0为成功
     */
    public int unregClientId(String clientId) {
        long startTime = System.currentTimeMillis();
        int code = push.unregClientId(clientId);
        long endTime = System.currentTimeMillis();
        // The duration is logged before the event is reported here, unlike the alias and tag
        // methods.
        PushLog.d(TAG, "unregClient:" + clientId + "spent time:" + (endTime - startTime) + "ms with code:" + code);
        EventTrackManager.getEventTrack().commitLowEvent("10", null, "unregClientId", "" + code,
                "" + (endTime - startTime), null, false);

        return code;
    }

    public int enableMsgPush(String clientId, boolean isUsed) {
        // The channel expects an int flag, so true becomes 1 and false becomes 0.
        int value = isUsed ? 1 : 0;
        long startTime = System.currentTimeMillis();
        int code = push.enableMsgPush(clientId, value);
        long endTime = System.currentTimeMillis();

        // 埋点
        if (isUsed) {
            EventTrackManager.getEventTrack().commitLowEvent("10", null, "enableMsgPush", "" + code,
                    "" + (endTime - startTime), null, false);
        } else {
            EventTrackManager.getEventTrack().commitLowEvent("10", null, "disableMsgPush", "" + code,
                    "" + (endTime - startTime), null, false);
        }
        return code;
    }

    public static void setDebug(int debug) {
        PushLog.d(TAG, "setDebug, value:" + debug);
        // Static, and forwards to the channel's static setter, so the level applies process-wide.
        TCMPush.setDebug(debug);
    }

    /**
     * Replaces whatever listener the shared channel held before.
     */
    public void setListener(ITCMPushListener listener) {
        push.setListener(listener);
    }

    public TCMResult<DeviceInfo> getDeviceId(Map<String, String> deviceInfo) {
        TCMResult<DeviceInfo> result = new TCMResult<DeviceInfo>();
        StringBuffer deviceId = new StringBuffer();
        StringBuffer deviceSecrityKey = new StringBuffer();

        long startTime = System.currentTimeMillis();
        // The channel fills both buffers as output parameters; they are read only when code is 0.
        int code = push.register(deviceInfo, deviceId, deviceSecrityKey);
        long endTime = System.currentTimeMillis();
        PushLog.d(TAG, "register device with code:" + code + "spent time:" + (endTime - startTime) + "ms");
        EventTrackManager.getEventTrack().commitLowEvent("10", null, "getDeviceId", "" + code,
                "" + (endTime - startTime), null, false);
        result.setCode(code);
        if (code == 0) {
            PushLog.d(TAG, "deviceId:" + deviceId);
            DeviceInfo info = new DeviceInfo();
            info.deviceId = deviceId.toString();
            info.deviceSecrityKey = deviceSecrityKey.toString();

            // 更新基本信息，比如deviceId
            SdkBaseInfoHelper.getInstance().setDeviceId(deviceId.toString());
            result.setData(info);
        }
        return result;
    }

    public TCMResult<DeviceInfo> getCacheDeviceId(Context context) {
        TCMResult<DeviceInfo> result = new TCMResult<DeviceInfo>();
        // An empty default stands for "not cached"; in that case the result is returned with no
        // code or data set.
        String info = PersistManager.getInstance().getString(context, "push_device_id_key_v1", "");
        if (!TextUtils.isEmpty(info)) {
            DeviceInfo deviceInfo = new DeviceInfo();
            // Splits on the separator, e.g. "abc___k1" gives id "abc" and key "k1".
            String devices[] = info.split(SPLIT_SIGN);
            deviceInfo.deviceId = devices[0];
            deviceInfo.deviceSecrityKey = devices[1];
            result.setCode(0);
            result.setData(deviceInfo);
        }
        return result;
    }

    /**
     * Cache first; only on a miss does it collect phone attributes and register, so the first call
     * may block on the network.
     */
    public TCMResult<DeviceInfo> getDeviceId(Context context) {
        TCMResult<DeviceInfo> deviceId = getCacheDeviceId(context);
        if (!deviceId.isSuccess()) {

            PhoneInfo phoneInfo = new PhoneInfo();
            String phoneIMEI = phoneInfo.getOriginalImei(context);
            String phoneIMSI = phoneInfo.getOriginalImsi(context);
            String mac = phoneInfo.getLocalMacAddress(context);
            String androidId = phoneInfo.getAndroidId(context);
            String phoneModel = phoneInfo.getPhoneModel();
            String brand = phoneInfo.getBrand();
            String cpuInfo = phoneInfo.getCPUInfo();
            String sn = phoneInfo.getSerialNum();
            int osVerm = phoneInfo.getOsVersion();

            Map<String, String> info = new HashMap<String, String>();
            // Null IMEI, IMSI and serial become empty strings, the other values go in as returned,
            // and MAC is added only when non-empty.
            info.put("imei", phoneIMEI == null ? "" : phoneIMEI);
            info.put("imsi", phoneIMSI == null ? "" : phoneIMSI);
            info.put("sn", sn == null ? "" : sn);
            info.put("androidid", androidId);
            info.put("model", phoneModel);
            info.put("brand", brand);
            info.put("cpuid", cpuInfo);
            info.put("os", "android");
            info.put("osver", "" + osVerm);
            if (!TextUtils.isEmpty(mac)) {
                info.put("mac", mac);
            }

            // Calls the Map overload; a success is written back to the cache so later calls skip
            // registration.
            deviceId = getDeviceId(info);

            if (deviceId.isSuccess()) {
                DeviceInfo data = deviceId.getData();
                String info2 = data.deviceId + SPLIT_SIGN + data.deviceSecrityKey;
                PersistManager.getInstance().putString(context, "push_device_id_key_v1", info2);
            }
        }
        return deviceId;
    }

    public int getChannelStatus() {
        return push.getStatus();
    }

    /**
     * <pre>
     * 1、该方式为同步阻塞方式，不宜放在主页中调用
     * 
     * 认证登录
     * </pre>
     * 
     * @return 0为成功，其他失败
     */
    public int loginWithSyncSeq(Context context, DeviceInvalidCallback listener) {
        int code = -1;
        // Authenticates only when the channel reports status exactly 1; otherwise returns -1
        // without any network call.
        if (getChannelStatus() != 1) {
            return code;
        }

        // May register the device first when nothing is cached.
        TCMResult<DeviceInfo> deviceId = getDeviceId(context);

        if (!deviceId.isSuccess()) {
            return code;
        }

        DeviceInfo data = deviceId.getData();

        PhoneInfo phoneInfo = new PhoneInfo();
        String phoneIMEI = phoneInfo.getOriginalImei(context);
        String phoneIMSI = phoneInfo.getOriginalImsi(context);
        String mac = phoneInfo.getLocalMacAddress(context);
        String androidId = phoneInfo.getAndroidId(context);
        String phoneModel = phoneInfo.getPhoneModel();
        String brand = phoneInfo.getBrand();
        String cpuInfo = phoneInfo.getCPUInfo();
        String sn = phoneInfo.getSerialNum();
        int osVerm = phoneInfo.getOsVersion();

        // Same attributes as in registration, except that the "os" key is not sent here.
        Map<String, String> info = new HashMap<String, String>();
        info.put("imei", phoneIMEI == null ? "" : phoneIMEI);
        info.put("imsi", phoneIMSI == null ? "" : phoneIMSI);
        info.put("sn", sn == null ? "" : sn);
        info.put("androidid", androidId);
        info.put("model", phoneModel);
        info.put("brand", brand);
        info.put("cpuid", cpuInfo);
        info.put("osver", "" + osVerm);
        if (!TextUtils.isEmpty(mac)) {
            info.put("mac", mac);
        }

        long startTime = System.currentTimeMillis();
        code = push.auth(info, data.deviceId, data.deviceSecrityKey, "YOUR_APP_KEY");
        long endTime = System.currentTimeMillis();
        PushLog.d(TAG, "login spent time:" + (endTime - startTime) + "ms with code:" + code);

        EventTrackManager.getEventTrack().commitLowEvent("10", null, "login", "" + code,
                "" + (endTime - startTime), null, false);

        if (code == 0) {
            // A successful login records the boot-relative time, registers the default client id
            // if none is stored, and clears the retry counter.
            bootTime = SystemClock.elapsedRealtime();
            // 登录成功，注册默认clientId
            regDefaultClientId(context);
            PushLog.d(TAG, "login success!");
            retryTime = 0;
        } else {
            // For these three codes the cached device identity and default client id are cleared
            // so the next attempt registers afresh, and the listener is told; listener must be
            // non-null on this path.
            if (code == 201 || code == 206 || code == 203) {
                // deviceId invalid,call back
                PushLog.d(TAG, "device invalid call");
                PersistManager.getInstance().putString(context, "push_device_id_key_v1", "");
                unRegDefaultClientId(context);
                listener.callback(code);
            }
            PushLog.i(TAG, "login fails with code:" + code + "and retryTime:" + retryTime);
            // login fail, retry at most twice
            if (retryTime++ < 2) {
                code = loginWithSyncSeq(context, listener);
            }
            // Reset after each failing level unwinds, so a later independent call starts counting
            // from 0.
            retryTime = 0;
        }
        return code;
    }

    public void onPushData(ITCMPushListener listener) {
        setListener(listener);
    }

    public void onPushData(Context context, final PushDataListener dataListener) {
        // Adapts the plain data listener to the channel's interface, logging each message before
        // forwarding; status changes are forwarded unchanged.
        onPushData(new ITCMPushListener() {
            @Override
            public void onPushData(long msgid, String clientId, String msg, boolean resend) {
                PushLog.d(TAG, "onPushData----msgId:" + msgid + " appkey:" + clientId + " isOnline:" + resend + " data:" + msg);
                dataListener.onPushData(msgid, clientId, msg, resend);
            }

            @Override
            public void onStatus(int status, String devId) {
                dataListener.onStatus(status, devId);
            }

        });

    }

    /**
     * <pre>
     * 激活消息通道服务
     * </pre>
     * 
     * @param context
     */
    public void startPush(Context context) {
        String pkg = context.getPackageName();
        long startTime = System.currentTimeMillis();
        // Server addresses come from the current environment: an IP list, a default IP and an
        // allocation URL.
        String ips = EnvManager.getInstance().getEnv().getIpList(context);
        String defaultIp=EnvManager.getInstance().getEnv().getDefaultIp();
        String allotUrl = EnvManager.getInstance().getEnv().getAllotUrl();
        // The device id is passed as the start sign; if lookup or registration fails, an empty
        // sign is sent instead.
        TCMResult<DeviceInfo> deviceId = getDeviceId(context);
        String sign = "";
        if (deviceId.isSuccess()) {
            sign = deviceId.getData().deviceId;
        }
        push.start(allotUrl, ips,defaultIp, sign, "YOUR_APP_KEY");
        PushLog.d(TAG, "start push:" + pkg + " spent time:" + (System.currentTimeMillis() - startTime) + "ms with ips:" + ips);
    }

    /**
     * <pre>
     * 停止服务
     * </pre>
     */
    public void stopPush() {
        push.stop();
    }

    /**
     * <pre>
     * 开启心跳监控（空实现）
     * </pre>
     * 
     * @param context
     */
    public void startMonitor(Context context) {

    }

    /**
     * <pre>
     * 停止心跳监控（空实现）
     * </pre>
     */
    public void stopMonitor() {

    }

    /**
     * Forwarded as is; the channel interprets interval and isAdjust.
     */
    public void setHeartbeatInterval(String appKey, int intervalTime, boolean isAdjust) {
        push.setHeartbeatInterval(appKey, intervalTime, isAdjust);
    }

    /**
     * 返回本地当前时间
     */
    public long getServiceTime() {

        return System.currentTimeMillis();
    }

    /**
     * <pre>
     * 消息回执，类型为1
     * </pre>
     * 
     * @param receipt
     * @return 返回0表示成功
     */
    public int report(String clientId, String receipt) {
        // Shorthand that fixes the receipt type to 1.
        return report(clientId, 1, receipt);
    }

    /**
     * <pre>
     * 消息回执
     * </pre>
     * 
     * @param type
     *            回执类型
     * @param receipt
     * @return 返回0表示成功
     */
    public int report(String clientId, int type, String receipt) {
        // Returns the channel's code directly, with no timing or tracking event.
        return push.report(clientId, type, receipt);
    }

    public void regDefaultClientId(Context context) {
        // A stored non-empty value means a default client id already exists, so no request is
        // made.
        String preClientId = PersistManager.getInstance().getString(context, "push_tcms_client_id_key", "");

        if (!TextUtils.isEmpty(preClientId)) {
            PushLog.i(TAG, "default client id is:" + preClientId + " appkey:1");
            return;
        }
        // Requested under the fixed appKey "1"; on failure nothing is stored, so the next
        // successful login tries again.
        TCMResult<String> clientId = getClientId("1", "YOUR_CLIENT_ID_SIGN");
        if (clientId.isSuccess()) {
            // 注册默认的clientId
            PersistManager.getInstance().putString(context, "push_tcms_client_id_key", clientId.getData());
            PushLog.i(TAG, "default client id is:" + clientId.getData() + "appkey:1");
        }

    }

    public void unRegDefaultClientId(Context context) {
        // Storing an empty string makes the next regDefaultClientId request a new id.
        PersistManager.getInstance().putString(context, "push_tcms_client_id_key", "");
    }

}
