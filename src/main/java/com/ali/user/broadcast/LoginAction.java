package com.ali.user.broadcast;

/** The auto login's local broadcasts; the action is the name. */
public enum LoginAction {
	NOTIFY_LOGIN_SUCCESS,
	NOTIFY_LOGIN_FAILED,
	/** Another app logged in a different shared account: the session was cleared. */
	SSO_LOGIN_ACTION
}
