package com.alibaba.easytest.http;

import com.alibaba.easytest.Util.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Runs a list of shell commands in one shell (su when root is asked for, the device shell
 * otherwise) and reports the shell's exit code. Like RootCommands it runs nothing where the
 * device has no Android su.
 */
public class ShellExecutor {

	private static final String ANDROID_SHELL = "/system/bin/sh";

	public static class CommandResult {
		/** The shell's exit code: 0 when every command went through, -1 when nothing ran. */
		public int result;

		public CommandResult(int result) {
			this.result = result;
		}
	}

	public static CommandResult execCommand(List<String> commands, boolean isRoot) {
		if (!RootCommands.isRoot() || commands == null || commands.isEmpty()) {
			AppLogger.getLogger().e("no root, commands not run: " + commands);
			return new CommandResult(-1);
		}
		Process process = null;
		try {
			process = isRoot ? RootCommands.startSu() : Runtime.getRuntime().exec(ANDROID_SHELL);
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			// "&&" makes the first failing command the shell's result and skips the rest
			StringBuilder script = new StringBuilder();
			for (String command : commands) {
				if (command == null) {
					continue;
				}
				script.append(script.length() > 0 ? " && " : "").append(command);
			}
			os.write((script + "\nexit $?\n").getBytes("UTF-8"));
			os.flush();
			os.close();
			final InputStream err = process.getErrorStream();
			Thread errReader = new Thread(new Runnable() {
				@Override
				public void run() {
					AppLogger.getLogger().e("shell: " + readAll(err));
				}
			}, "shell-err");
			errReader.setDaemon(true);
			errReader.start();
			AppLogger.getLogger().i("shell: " + readAll(process.getInputStream()));
			return new CommandResult(process.waitFor());
		} catch (IOException e) {
			AppLogger.getLogger().e("shell failed: " + e.getMessage());
		} catch (InterruptedException e) {
			AppLogger.getLogger().e("shell interrupted");
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
		return new CommandResult(-1);
	}

	private static String readAll(InputStream in) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		try {
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return bytes.toString("UTF-8");
		} catch (IOException e) {
			return bytes.toString();
		}
	}
}
