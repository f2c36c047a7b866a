package com.alibaba.tcms.action;

import android.os.ResultReceiver;

import com.alibaba.tcms.track.operator.LogTrackOperator;

import java.io.File;

/**
 * fileLogUpload: packs the tracked events and uploads them now; success when every packed file
 * reached the log server.
 */
public class FileLogUploadAction extends Action<String> {

	@Override
	public boolean checkLogin() {
		return false;
	}

	@Override
	public String parser(String query) {
		return query;
	}

	@Override
	public void process(String param, ResultReceiver receiver) {
		File dir = LogTrackOperator.getInstance().getLogFileDir();
		LogTrackOperator.getInstance().zipFile(dir, 3, false);
		reply(receiver, codeResult(LogTrackOperator.getInstance().uploadFile() ? 0 : -1));
	}
}
