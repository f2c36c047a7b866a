package com.belnovo;

import java.io.File;

/**
 * Told by FileChangeMonitor when a watched file changed (new size or modification time).
 */
public interface FileChangeListener {
	void fileChanged(File file);
}
