package com.alibaba.tcms.track.operator;

import com.alibaba.wxlib.track.BaseTrack;

import java.io.File;
import java.io.FileFilter;

/**
 * The track log (BaseTrack's folder): packed and uploaded on request.
 */
public class LogTrackOperator extends LogFileOperator {
	private static final LogTrackOperator instance = new LogTrackOperator();

	private LogTrackOperator() {
	}

	public static LogTrackOperator getInstance() {
		return instance;
	}

	@Override
	public File getLogFileDir() {
		return BaseTrack.getInstance().getTrackDir();
	}

	/** Uploads the packed (.gz) files of the track folder; true when all of them went. */
	public boolean uploadFile() {
		File dir = getLogFileDir();
		return upload(dir == null ? null : dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.getName().endsWith(".gz");
			}
		}));
	}
}
