package com.alibaba.tcms.track.operator;

import com.alibaba.tcms.env.EnvManager;
import com.alibaba.tcms.image.FileCacheManager;
import com.alibaba.tcms.utils.GzipUtil;
import com.alibaba.tcms.utils.PushLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A folder of log files that the push service packs and sends to the environment's log upload
 * url.
 */
abstract class LogFileOperator {
	private static final String TAG = LogFileOperator.class.getSimpleName();
	private static final int TIMEOUT_MILLIS = 15000;

	public abstract File getLogFileDir();

	/**
	 * Gzips every log file in dir into "type_time_name.gz" beside it ("type_time_n_name.gz" when
	 * an earlier packing of the same second is still there); without keepSource the originals are
	 * removed.
	 */
	public void zipFile(File dir, int type, boolean keepSource) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		for (File file : files) {
			if (!file.isFile() || file.getName().endsWith(".gz")) {
				continue;
			}
			File packed = new File(dir, type + "_" + time + "_" + file.getName() + ".gz");
			for (int n = 2; packed.exists(); n++) {
				packed = new File(dir, type + "_" + time + "_" + n + "_" + file.getName() + ".gz");
			}
			GzipUtil.compress(file, packed);
			if (!keepSource) {
				file.delete();
			}
		}
	}

	/**
	 * POSTs each file to the log upload url; a file the server took (200) is removed. True when
	 * every file was taken.
	 */
	boolean upload(File[] files) {
		if (files == null) {
			return false;
		}
		boolean uploaded = true;
		String url = EnvManager.getInstance().getEnv().getLogUploadUrl();
		for (File file : files) {
			byte[] data = FileCacheManager.getInstance().read(file.getPath());
			if (data == null) {
				uploaded = false;
				continue;
			}
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(url + "?name=" + URLEncoder.encode(file.getName(), "UTF-8"))
						.openConnection();
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/octet-stream");
				OutputStream out = connection.getOutputStream();
				out.write(data);
				out.close();
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					file.delete();
				} else {
					uploaded = false;
				}
			} catch (IOException e) {
				PushLog.w(TAG, e);
				uploaded = false;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
		return uploaded;
	}
}
