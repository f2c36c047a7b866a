package com.belnovo;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches files for change: every period it compares a file's size and modification time with
 * what it saw last and tells the listener when either moved.
 */
public class FileChangeMonitor {

	private static FileChangeMonitor instance;

	private final Timer timer = new Timer("FileChangeMonitor", true);
	private final Map<String, TimerTask> watches = new HashMap<String, TimerTask>();

	public static synchronized FileChangeMonitor getInstance() {
		if (instance == null) {
			instance = new FileChangeMonitor();
		}
		return instance;
	}

	/** Starts watching path for listener, checking every periodMs milliseconds. */
	public synchronized void addFileChangeListener(final FileChangeListener listener, String path,
			long periodMs) throws FileNotFoundException {
		final File file = new File(path);
		if (!file.exists()) {
			throw new FileNotFoundException(path);
		}
		removeFileChangeListener(listener, path);
		TimerTask watch = new TimerTask() {
			private long lastModified = file.lastModified();
			private long length = file.length();

			@Override
			public void run() {
				long modified = file.lastModified();
				long size = file.length();
				if (modified != lastModified || size != length) {
					lastModified = modified;
					length = size;
					try {
						listener.fileChanged(file);
					} catch (RuntimeException e) {
						// one listener's fault must not stop the other watches
						e.printStackTrace();
					}
				}
			}
		};
		watches.put(key(listener, path), watch);
		timer.schedule(watch, periodMs, periodMs);
	}

	public synchronized void removeFileChangeListener(FileChangeListener listener, String path) {
		TimerTask watch = watches.remove(key(listener, path));
		if (watch != null) {
			watch.cancel();
		}
	}

	private static String key(FileChangeListener listener, String path) {
		return System.identityHashCode(listener) + ":" + path;
	}
}
