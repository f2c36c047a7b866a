package com.alibaba.easytest.http;

import android.content.Context;

import com.alibaba.easytest.Util.AppLogger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Runs shell commands as root through the device's own su. Only the Android su locations count:
 * where none of them holds an su, isRoot() is false and no method here runs anything; each one
 * then reports failure (false, or "" for a pid).
 */
public class RootCommands {

	/** Where Android root tools put su. Never a desktop location such as /usr/bin/su or PATH. */
	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
			"/su/bin/su", "/system/sbin/su", "/vendor/bin/su", "/system/bin/.ext/su",
			"/data/local/su", "/data/local/bin/su", "/data/local/xbin/su" };

	private static final String MONKEY_PROCESS = "com.android.commands.monkey";

	/**
	 * The su of this device, or null. A path that resolves into /usr (as /sbin does on some Linux
	 * systems) is not an Android su.
	 */
	private static String suPath() {
		for (String path : SU_PATHS) {
			File su = new File(path);
			try {
				if (su.isFile() && !su.getCanonicalPath().startsWith("/usr/")) {
					return path;
				}
			} catch (IOException e) {
				// unreadable location: not this one
			}
		}
		return null;
	}

	public static boolean isRoot() {
		return suPath() != null;
	}

	/**
	 * Starts the device's su, to be fed commands on its standard input; IOException when the
	 * device has no Android su (it never falls back to an su found through PATH).
	 */
	public static Process startSu() throws IOException {
		String su = suPath();
		if (su == null) {
			throw new IOException("no Android su: the device is not rooted");
		}
		return Runtime.getRuntime().exec(su);
	}

	/**
	 * Starts su and writes the command followed by exit; null when there is no root or su fails
	 * to start.
	 */
	private static Process startRootCommand(String command) {
		try {
			Process process = startSu();
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(command + "\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			return process;
		} catch (IOException e) {
			AppLogger.getLogger().e("not run (" + e.getMessage() + "): " + command);
			return null;
		}
	}

	/** Runs the command as root and waits for it; true when it exits with 0. */
	public static boolean runRootCommand(String command) {
		Process process = startRootCommand(command);
		if (process == null) {
			return false;
		}
		try {
			drain(process);
			return process.waitFor() == 0;
		} catch (InterruptedException e) {
			return false;
		} finally {
			process.destroy();
		}
	}

	/**
	 * Starts the command as root and returns at once (used for long runs such as monkey); true
	 * when it was started. A thread reads its output and reaps it when it ends.
	 */
	public static boolean runRootCommandInThread(String command) {
		final Process process = startRootCommand(command);
		if (process == null) {
			return false;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					drain(process);
					process.waitFor();
				} catch (InterruptedException e) {
					// leave it running
				}
			}
		}, "root-command").start();
		return true;
	}

	/** Starts the command as root without waiting for it or reading its result. */
	public static void runRootCommandDoNotWait(String command) {
		startRootCommand(command);
	}

	/** The pid of the running monkey, or "" when there is none (or no root). */
	public static String getMonkeyProcessidInThread(Context context) {
		List<String> pids = findPids(MONKEY_PROCESS, true);
		return pids.isEmpty() ? "" : pids.get(0);
	}

	/**
	 * Kills (kill -9) every process whose name is exactly processName; returns their pids, space
	 * separated, or "" when none runs.
	 */
	public static String getProcessidForKillforAccurateMatch(Context context, String processName) {
		return kill(findPids(processName, true));
	}

	/**
	 * Kills (kill -9) every process whose name contains processName (so "tcpdump" also finds
	 * /data/local/tmp/tcpdump); returns their pids, space separated, or "" when none runs.
	 */
	public static String getProcessidForKill(Context context, String processName) {
		return kill(findPids(processName, false));
	}

	private static String kill(List<String> pids) {
		StringBuilder killed = new StringBuilder();
		for (String pid : pids) {
			if (runRootCommand("kill -9 " + pid)) {
				killed.append(killed.length() > 0 ? " " : "").append(pid);
			}
		}
		return killed.toString();
	}

	/**
	 * Pids from the root ps listing (second column) whose last column, the process name, equals
	 * or contains the name. "ps -A" lists every process on newer Android; older ps lists all
	 * without it.
	 */
	private static List<String> findPids(String name, boolean exact) {
		List<String> pids = new ArrayList<String>();
		if (name == null || name.length() == 0) {
			return pids;
		}
		List<String> lines = readRootCommand("ps -A");
		if (lines.size() <= 1) {
			lines = readRootCommand("ps");
		}
		for (String line : lines) {
			StringTokenizer tokens = new StringTokenizer(line);
			List<String> columns = new ArrayList<String>();
			while (tokens.hasMoreTokens()) {
				columns.add(tokens.nextToken());
			}
			if (columns.size() < 3) {
				continue;
			}
			String processName = columns.get(columns.size() - 1);
			boolean match = exact ? processName.equals(name) : processName.contains(name);
			if (match && columns.get(1).matches("\\d+")) {
				pids.add(columns.get(1));
			}
		}
		return pids;
	}

	/** The output lines of a root command; none without root. */
	private static List<String> readRootCommand(String command) {
		List<String> lines = new ArrayList<String>();
		Process process = startRootCommand(command);
		if (process == null) {
			return lines;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
			reader.close();
			process.waitFor();
		} catch (IOException e) {
			AppLogger.getLogger().e("root command output: " + e.getMessage());
		} catch (InterruptedException e) {
			// return what was read
		} finally {
			process.destroy();
		}
		return lines;
	}

	/** Reads and drops the output so that a talkative command never blocks on a full pipe. */
	private static void drain(final Process process) {
		final Thread err = new Thread(new Runnable() {
			@Override
			public void run() {
				skip(process.getErrorStream());
			}
		}, "root-command-err");
		err.setDaemon(true);
		err.start();
		skip(process.getInputStream());
	}

	private static void skip(java.io.InputStream in) {
		byte[] buffer = new byte[4096];
		try {
			while (in.read(buffer) != -1) {
				// dropped
			}
			in.close();
		} catch (IOException e) {
			// process gone
		}
	}
}
