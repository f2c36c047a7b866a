package com.ali.user.aliuserlogindemo.session;

/**
 * 自定义扩展Session类接口
 */

public interface ISession {
    /**
     * 获取sid
     */
    String getSid();
    /**
     * @return the ecode
     */
    String getEcode();
    /**
     * 获取用户id
     */
    String getUserId();
    /**
     * 获取用户昵称
     */
    String getNick();
    /**
     * 获取用户名
     */
    String getUserName();
    /**
     * 获取单点登录token
     */
    String getSsoToken();
    /**
     * 获取登录token
     */
    String getLoginToken();

    /**
     * 获取登录超时时间
     */
    long getSessionExpiredTime();

    /**
     * 获取上次登录时间
     */
    String getLoginTime();

    /**
     * 获取头像url
     */
    String getHeadPicLink();

    /**
     * 获取用户上次事件
     */
    String getLastEvent();

    /**
     * 获取旧的nick
     */
    String getOldNick();

    /**
     * 获取旧的sid
     */
    String getOldSid();

    /**
	 * 设置sid
	 * @param sid
	 */
	void setSid(String sid);

    /**
	 * 设置用户id
	 * @param userId
	 */
	void setUserId(String userId);

    /**
     * 设置nick
     * @param nick
     */
	void setNick(String nick);

    /**
     * 设置登录名
     * @param userName
     */
	void setUserName(String userName);

    /**
     * 设置单点登录token
     * @param ssoToken
     */
	void setSsoToken(String ssoToken);

    /**
     * 设置登录token
     * @param loginToken
     */
	void setLoginToken(String loginToken);

    /**
     * 设置登录超时时间
     * @param sessionExpiredTime
     */
	void setSessionExpiredTime(long sessionExpiredTime);

	/**
	 * 设置登录时间
	 * @param loginTime
	 */
	void setLoginTime(String loginTime);

	/**
	 * 设置头像url
	 * @param headPicLink
	 */
	void setHeadPicLink(String headPicLink);

	/**
	 * 设置上次事件
	 * @param lastEvent
	 */
	void setLastEvent(String lastEvent);

	/**
	 * 设置ecode
	 * @param ecode
	 */
	void setEcode(String ecode);

	/**
	 * 清除session信息
	 */
	void clearSessionInfo();

	/**
	 * 清除自动登录信息
	 */
	void clearAutoLoginInfo();
	/**
	 * 检查session是否有效
	 */
	boolean checkSessionValid();

	/**
	 * 注入cookie
	 * @param keys
	 * @param vales
	 */
	void injectCookie(String keys[], String vales[]);

	/**
	 * 发送清除session广播
	 */
	boolean sendClearSessionBroadcast();

	/**
	 * 仅清除session的cookie
	 */
	public void clearSessionOnlyCookie();
	
	/**
	 * 是否已经用过评论票据
	 */
	public boolean isCommentTokenUsed();
	
	/**
	 * 设置是否已经用过评论票据
	 * @param isUsed
	 */
	public void setCommentTokenUsed(boolean isUsed);
}
