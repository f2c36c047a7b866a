package com.taobao.statistic;

/**
 * Stand-in for the statistics SDK's control types (outside code that can't be had): the kinds of
 * control a click is recorded for.
 */
public enum CT {
	Button, ListItem
}
