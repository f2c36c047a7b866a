/*
 * Holds one history row as LoginHistoryOperater stores and reads it: the account, its login time,
 * its login type and its picture.
 */
package com.ali.user.mobile.login.history;

/** One account that logged in on this device. */
public class LoginHistory {
    public String loginAccount;
    public long loginTime;
    /** LoginType.getType() */
    public String loginType;
    public String headImg;

    public LoginHistory(String loginAccount, long loginTime, String loginType, String headImg) {
        this.loginAccount = loginAccount;
        this.loginTime = loginTime;
        this.loginType = loginType;
        this.headImg = headImg;
    }
}
