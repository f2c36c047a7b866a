/*
 * Stores and loads whole byte arrays as files, and computes MD5 hex digests of byte data. save
 * creates the directory if needed and replaces any existing file. read returns a file's full
 * contents, or null on any failure. md5 and toHexString turn data into a lowercase hex checksum.
 * I/O errors are logged or swallowed rather than thrown to the caller.
 */
package com.alibaba.tcms.image;

import android.os.Environment;
import android.text.TextUtils;

import com.alibaba.tcms.utils.PushLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 图片管理器
 */
public class FileCacheManager {
	private static final String TAG = FileCacheManager.class.getSimpleName();
	private static final FileCacheManager instance = new FileCacheManager();

	private FileCacheManager() {
	}

	/**
	 * 获取单例
	 * 
	 * @return 单例
	 */
	public static FileCacheManager getInstance() {
		return instance;
	}

	/**
	 * 保存图片
	 * 
	 * @param dirPath
	 *            文件路径
	 * @param fileName
	 *            文件名
	 * @param data
	 *            图片数据
	 */
	public void save(String dirPath, String fileName, byte[] data) {
		// Null or empty data writes nothing and leaves any existing file in place.
		if (data == null || data.length <= 0) {
			return;
		}

		// 1. 创建对应目录
		File dirFile = new File(dirPath);
		if (!dirFile.exists()) {
			// The result of mkdirs is not checked; if it fails, opening the stream below throws
			// FileNotFoundException, which is logged.
			dirFile.mkdirs();
		}

		File file = new File(dirPath, fileName);
		if (file.exists()) {
			// If the write below then fails, the old file is already gone.
			file.delete();
		}

		// 2. 保存数据
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(file);
			outputStream.write(data);
			outputStream.flush();
		} catch (FileNotFoundException e) {
			PushLog.w(TAG, e);
			e.printStackTrace();
		} catch (IOException e) {
			PushLog.w(TAG, e);
			e.printStackTrace();
		} finally {
			// Runs whether or not the write succeeded; a failure to close is only printed.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 获取sd卡的状态
	 * 
	 * @return sd卡的状态
	 */
	public boolean hasSdcard() {
		// True only when the external storage state is exactly MEDIA_MOUNTED; a read-only mount
		// reports a different state and gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 根据文件路径读取数据
	 * 
	 * @param filePath
	 *            文件路径
	 * @return 图片数据
	 */
	public byte[] read(String filePath) {
		byte[] fileByte = null;
		// A null or empty path, or a missing file, returns null just like a read error, so callers
		// cannot tell these cases apart.
		if (TextUtils.isEmpty(filePath)) {
			return fileByte;
		}

		File file = new File(filePath);
		if (!file.exists()) {
			return fileByte;
		}

		FileInputStream inputStream = null;
		ByteArrayOutputStream outputStream = null;
		try {
			inputStream = new FileInputStream(file);
			outputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = -1;
			// Copies in 1024-byte chunks until read returns -1 at end of file. For example, a
			// 2500-byte file takes reads of 1024, 1024 and 452 bytes.
			while ((len = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
			}
			fileByte = outputStream.toByteArray();
		} catch (Exception e) {
			// 读取失败时返回null
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// ignor
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					// ignor
				}
			}
		}
		return fileByte;
	}

	/**
	 * 16进制字符表
	 */
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * 转换字节数组为16进制字串
	 * 
	 * @param b
	 *            字节数组
	 * @return 16进制字串
	 */
	public static String toHexString(byte[] b) {
		// Writes two lowercase hex characters per byte, high nibble first: byte 0xA3 (-93) gives
		// 'a' then '3'. Masking before the unsigned shift keeps sign bits out of the index. A null
		// array throws NullPointerException.
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[b[i] & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * md5计算
	 * 
	 * @param data
	 * @return
	 */
	public String md5(byte[] data) {
		// Returns null if the MD5 algorithm is unavailable. Otherwise the 16-byte digest becomes
		// 32 hex characters.
		InputStream fis = null;
		String result = null;
		try {
			fis = new ByteArrayInputStream(data);
			byte[] buffer = new byte[1024];
			MessageDigest mid = MessageDigest.getInstance("MD5");
			int numRead = 0;
			// ByteArrayInputStream returns -1 at the end, which stops this loop; empty data yields
			// the digest of zero bytes.
			while ((numRead = fis.read(buffer)) > 0) {
				mid.update(buffer, 0, numRead);
			}
			result = toHexString(mid.digest());
		} catch (FileNotFoundException e) {
			PushLog.w(TAG, e);
		} catch (IOException e) {
			PushLog.w(TAG, e);
		} catch (NoSuchAlgorithmException e) {
			PushLog.w(TAG, e);
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e1) {// ignor
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
}
