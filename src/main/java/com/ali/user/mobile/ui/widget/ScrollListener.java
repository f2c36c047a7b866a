package com.ali.user.mobile.ui.widget;

/** Told when an input box's text changes, so the page can scroll it into sight. */
public interface ScrollListener {
    void scroll();
}
