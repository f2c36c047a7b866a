/*
 * Gathers the SDK's shared constants: storage key names for ids, heartbeat and cached addresses,
 * and message type codes (transmission 0, notice 1, echo 9). It also holds broadcast action
 * strings with the permission tied to them, Intent extra keys for xpush events, status and default
 * app credentials. Action strings share the com.alibaba.tcms prefix, so a new one placed beside
 * them keeps that form.
 */
package com.alibaba.tcms;

/**
 * Extending PushVersion makes XPUSH_SDK_VERSION reachable as PushConstant.XPUSH_SDK_VERSION as
 * well.
 */
public class PushConstant extends PushVersion {
    // 推送服务ID
    public static final String PUSH_CLIENT_ID_KEY = "push_client_id_key";
    // 推送服务设备ID
    public static final String PUSH_DEVICE_ID_KEY = "push_device_id_key_v1";
    // 推送服务管道ID
    public static final String PUSH_CHANNEL_KEY = "push_channel_key";
    // 推送心跳周期
    public static final String PUSH_HEART_FREQ_KEY = "push_heart_freq_key";

    // 推送心跳同步日期
    public static final String PUSH_HEART_SYNC_DATE_KEY = "push_heart_sync_date_key";
    // 缓存IP地址列表
    public static final String PUSH_IP_LIST_KEY = "push_ip_list_key";
    // 统一的唤醒策略
    public static final String COMMON_WAKEUP_TACTICS = "COMMON_WAKEUP_TACTICS";

    // TCMS云推送服务
    public static final String PUSH_TCMS_CLIENT_ID_KEY = "push_tcms_client_id_key";
    // 通知类型
    public static final int NOTICE_TYPE = 1;
    // 透传类型
    public static final int TRANSMISSION_TYPE = 0;
    // 回显类型
    public static final int ECHO_TYPE = 9;
    // 推送消息广播
    public static final String PUSH_BROADCAST_ACTION = "com.alibaba.tcms.TCMSRECEIVER";
    // 推送消息广播的发送方须持有的权限(signature级别)
    public static final String PUSH_BROADCAST_PERMISSION = "com.alibaba.tcms.permission.TCMSRECEIVER";
    // tcms服务的广播
    public static final String TCMS_SERVICE_BROADCAST_ACTION = "com.alibaba.tcms.TCMSHEARTBEATACTION";
    // 缓存目录
    public static final String ALI_PUSH_CACHE_DIRECTION = "/ALIPUSH_CACHE";

    /**
     * 没有用户数据的推送无消息
     */
    public final static String PUSH_BROADCAST_EMPTY_ACTION = "com.alibaba.tcms.empty.TCMSRECEIVER";

    // 清空消息的广播
    public static final String XPUSH_NOTICE_CLEAR = "XPUSH_NOTICE_CLEAR";
    // xpush消息
    public static final String XPUSH_RECEIVER_DATA = "data";
    // xpush消息Id
    public static final String XPUSH_MSG_ID = "xpush_msg_id";
    // xpush通知事件相关常量
    public static final String XPUSH_TYPE = "xpush_type";
    /**
     * The three values defined for the XPUSH_TYPE key: data, notice and URL view.
     */
    public static final String XPUSH_TYPE_DATA = "DATA_TYPE";
    public static final String XPUSH_TYPE_NOTICE = "NOTICE_TYPE";
    public static final String XPUSH_TYPE_URL_VIEW = "URL_VIEW_TYPE";
    // xpush通知事件相关变量
    public final static String XPUSH_DATA = "xpush_data";
    /**
     * Key names for the app name and event id that go with xpush events, next to XPUSH_DATA.
     */
    public static final String XPUSH_APP_NAME = "xpush_app_name";
    public static final String XPUSH_EVENT_ID = "xpush_event_id";

    /**
     * Key name for the acknowledgement flag of an xpush message.
     */
    public final static String XPUSH_ACK = "xpush_ack";

    // SDK信息的key
    public static final String XPUSH_SDK_INFO = "XPUSH_SDK_INFO_V1";

    // 网络请求环境
    public static final String TCMS_ENV = "TCMS_ENV";
    // 客户端ID更新事件渠道
    public static final String PUSH_CLIENT_ID_UPDATE_ACTION = "com.alibaba.tcms.CLIENTID_UPDATE";
    // tcms.jar连接成功事件渠道
    public static final String TCMS_CHANNEL_CONNECTION_SUCCESS = "com.alibaba.tcms.channel.CONNECTIONED";
    // tcms.jar连接失败事件渠道
    public static final String TCMS_CHANNEL_CONNECTION_FAILS = "com.alibaba.tcms.channel.CONNECTIONFAILS";
    // 推送服务不可用事件渠道
    public static final String PUSH_DEVICE_ID_INVALID_ACTION = "com.alibaba.tcms.DEVICE_INVALID";
    // 打开推送功能事件渠道
    public static final String PUSH_STATUS_ENABLE_BROADCAST_ACTION = "com.alibaba.tcms.status.ENABLE";
    // 关闭推送功能事件渠道
    public static final String PUSH_STATUS_DISABLE_BROADCAST_ACTION = "com.alibaba.tcms.status.DISABLE";
    // 用户自定义事件渠道
    public static final String PUSH_USER_TRACK_ACTION = "com.alibaba.tcms.USER_TRACK_EVENT";

    // 离线
    public static final int STATUS_OFFLINE = 0;
    /**
     * Default app key and sign used under the TCMS name when nothing else is given.
     */
    public static final String TCMS_DEFAULT_APPKEY = "1";
    public static final String TCMS_DEFAULT_SIGN = "YOUR_TCMS_DEFAULT_SIGN";
    /**
     * Key name under which an app key is looked up; the client secret below uses "clientsecret".
     */
    public static final String TCMS_META_APP_KEY = "appkey";
    public static final String TCMS_META_CLIENT_SECRET = "clientsecret";

}
