package com.ali.user.mobile.common.api;

/** The look of the login page's buttons that a UI config asks for; the default keeps the layout's. */
public class ButtonStyle {
}
