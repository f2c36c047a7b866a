package com.ali.user.mobile.login.history;

/** Keeps the login history. */
public interface LoginHistoryManager {

    /** Adds the account, or moves it to the front with the new time and picture. */
    void updateHistory(LoginHistory history);

    void close();
}
