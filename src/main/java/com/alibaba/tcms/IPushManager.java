/*
 * Contract for a push client: initialise it with a listener, read type and payload from a received
 * Intent, set notification sound and icon, query server time and client id, manage tags and switch
 * push on or off. Calls that can fail return TCMResult.
 */
package com.alibaba.tcms;

import android.content.Context;
import android.content.Intent;

public interface IPushManager {

    public final static String MESSAGE_TYPE_MESSAGE= "tcms_msg";

    public void init(Context appContext, PushListener listener);

    public String getMessageType(Intent intent);

    public String getMessage(Intent intent);

    public void setNoticeSound(int soundId);

    public void setNoticeAppIcon(int appIconId);

    public long getServiceTime();

    public TCMResult<String> getClientId();

    public TCMResult<Boolean> setTag(String tag);

    public TCMResult<Boolean> unsetTag(String tag);

    /**
     * 打开推送功能
     */
    public TCMResult<Boolean> enablePush();

    /**
     * 关闭推送功能
     */
    public TCMResult<Boolean> disablePush();
}
