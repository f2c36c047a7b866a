package com.taobao.statistic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the statistics SDK (outside code that can't be had). It keeps each page, click
 * and event it is told of in memory, in the order told, and sends nothing anywhere.
 */
public class TBS {

	private static final List<String> records = Collections.synchronizedList(new ArrayList<String>());

	/** What was recorded so far, one line each ("page.create ...", "event ..."). */
	public static List<String> getRecords() {
		return records;
	}

	static void record(String line) {
		records.add(line);
	}

	public static void updateUserAccount(String nick, String userId) {
		record("account " + nick + " " + userId);
	}

	public static class Page {
		public static void create(String className, String pageName) {
			record("page.create " + className + " " + pageName);
		}

		public static void enter(String className) {
			record("page.enter " + className);
		}

		public static void leave(String className) {
			record("page.leave " + className);
		}

		public static void destroy(String className) {
			record("page.destroy " + className);
		}

		public static void buttonClicked(String name) {
			record("page.button " + name);
		}
	}

	public static class Adv {
		public static void ctrlClicked(String page, CT type, String control) {
			record("click " + page + " " + type + " " + control);
		}
	}

	public static class Ext {
		public static void commitEvent(String name, Properties properties) {
			record("event " + name + " " + properties);
		}

		public static void commitEvent(String name, int eventId, String arg1, String arg2) {
			record("event " + name + " " + eventId + " " + arg1 + " " + arg2);
		}

		public static void commitEvent(String name, int eventId, String arg1, long arg2, String arg3,
				String[] args) {
			record("event " + name + " " + eventId + " " + arg1 + " " + arg2 + " " + arg3);
		}

		public static void commitEvent(String name, int eventId, Object arg1, Object arg2, Object arg3,
				String... args) {
			record("event " + name + " " + eventId + " " + arg1 + " " + arg2 + " " + arg3 + " "
					+ java.util.Arrays.toString(args));
		}

		public static void commitEventBegin(String name, Properties properties) {
			record("event.begin " + name);
		}

		public static void commitEventEnd(String name, Properties properties) {
			record("event.end " + name + " " + properties);
		}
	}
}
