package com.alibaba.tcms.action;

import android.os.ResultReceiver;

import com.alibaba.tcms.track.operator.LogTrackOperator;

import java.io.File;

/**
 * fileLogUpload: packs the tracked events and uploads them now.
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
		LogTrackOperator.getInstance().uploadFile();
		reply(receiver, codeResult(0));
	}
}
