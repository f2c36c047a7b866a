package com.alibaba.tcms;

/**
 * 推送消息中事件常量
 */
public class PushActionConstants {

    // 查询服务时间指令
    public final static String SERVICE_PATH_SERVICE_TIME = "getServiceTime";
    // 启动服务
    public final static String SERVICE_PATH_START = "serviceStart";
    // 停止服务
    public final static String SERVICE_PATH_STOP = "serviceStop";
    // 切换环境
    public final static String SERVICE_PATH_SWITCH_ENV = "switchEnv";
    // 获取ClientId
    public final static String SERVICE_PATH_GETCLIENTID = "getClientId";
    // 上传文件日志相关
    public final static String SERVICE_FILE_LOG_UPLOAD = "fileLogUpload";
    // 启动周期闹钟
    public final static String SERVICE_PATH_PERIOD_ALARM = "startPeriodAlarm";
    // 开启setDebug
    public final static String SERVICE_SETDEBUG_ENV = "setDebug";
    // 设置tag
    public final static String SERVICE_PATH_SETTAGS = "setTags";
    // unsetTag
    public final static String SERVICE_PATH_UNSETTAG = "unsetTag";

    /**
     * Bare path for UNREG_CLIENT_ID_ACTION, whose URI ends with this same "unregClientId" text, so
     * change both together.
     */
    public final static String SERVICE_PATH_UNREGCLIENTID = "unregClientId";
    // 查询登录状态
    public final static String SERVICE_PATH_LOGIN_STATUS = "getLoginStatus";
    // 设置AppStauts
    public final static String SERVICE_PATH_SETAPPSTAUTS = "setAppStauts";
    // 启动服务
    public final static String SERVICE_START_ACTION = "xpushnative://xpush/serviceStart";
    // 停止服务
    public final static String SERVICE_STOP_ACTION = "xpushnative://xpush/serviceStop";
    // 用户自定义事件
    public final static String SERVICE_PATH_USER_TRACK = "userTrackEvent";
    // 绑定别名
    public final static String SERVICE_PATH_BINDALIAS_TRACK = "bindAlias";
    // 解绑别名
    public final static String SERVICE_PATH_UNBINDALIAS_TRACK = "unbindAlias";
    // 用户自定义事件
    public final static String SERVICE_USER_TRACK_ACTION = "xpushnative://xpush/userTrackEvent";
    // 启动周期闹钟
    public final static String START_PERIOD_ALARM_ACTION = "xpushnative://xpush/startPeriodAlarm";
    // 切换环境
    public final static String SWITCH_ENV_ACTION = "xpushnative://xpush/switchEnv";
    // 设置debug打印
    public final static String SETDEBUG_ACTION = "xpushnative://xpush/setDebug";
    // GetClientIdAction
    public final static String GET_CLIENT_ID_ACTION = "xpushnative://xpush/getClientId";

    // SetTagAction
    public final static String SET_TAG_ACTION = "xpushnative://xpush/setTags";
    // unSetTagAction
    public final static String UNSET_TAG_ACTION = "xpushnative://xpush/unsetTag";

    // UnRegCLientAction
    public final static String UNREG_CLIENT_ID_ACTION = "xpushnative://xpush/unregClientId";
    // 获取登录状态
    public final static String GET_LOGIN_STATUS_ACTION = "xpushnative://xpush/getLoginStatus";
    // 获取服务时间
    public final static String GET_SERVICE_TIME_ACTION = "xpushnative://xpush/getServiceTime";

    // 设置appStauts
    public final static String SET_APP_STATUS_ACTION = "xpushnative://xpush/setAppStauts";
    // 上传文件日志
    public final static String FILE_LOG_UPLOAD_ACTION = "xpushnative://xpush/fileLogUpload";
    // bind alias
    public final static String SERVICE_PATH_BINDALIAS_ACTION = "xpushnative://xpush/bindAlias";
    // unbind alias
    public final static String SERVICE_PATH_UNBINDALIAS_ACTION = "xpushnative://xpush/unbindAlias";
}
