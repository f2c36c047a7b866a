/*
 * Manages files on the device: it copies a bundled tcpdump binary into /data/local/tmp using root
 * shell commands, checks for and deletes the performance database and the ANR traces file, and
 * copies, sorts and deletes files. It also creates and writes files under external storage. The
 * static methods work on fixed absolute paths or on paths passed in. The instance methods resolve
 * every name against sdPath. Most failures are printed and reported through a return value rather
 * than thrown.
 */
package com.alibaba.easytest.Util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.alibaba.easytest.R;
import com.alibaba.easytest.http.RootCommands;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.CollationKey;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeviceFiles {
	static String dbPath = "/data/data/com.alibaba.easytest.perfcontrol/databases/perfs.db";
	static String tracesPath = "/data/anr/traces.txt";
	String dbName = "perfs";

	// 获取sdcard存储路径
	private String sdPath = Environment.getExternalStorageDirectory() + "/";

	/*
	 * 将tcpdump 工具加载到相应目录 创建路径 添加运行权限
	 */
	public static boolean loadtcpdump(Context context){
		// Stays true when the binary already exists, because the whole copy block is then skipped;
		// only a failed open, copy or stream close turns it false.
		boolean loadresult=true;
		String tcpdumpPath =   "/data/local/tmp/"  +  "tcpdump";
		
		File tcpdumpdir = new File("/data/local/tmp/");
		if (!tcpdumpdir.exists()) {
			tcpdumpdir.mkdir();
		}
		File tcpdumpFile = new File(tcpdumpPath);
		if (!tcpdumpFile.exists()) {
			// 获取可写权限; the sticky bit keeps other apps from replacing files they don't own
			RootCommands.runRootCommand("chmod 1777 " + "/data/local/tmp/");
			try {
				// A failed create is only printed, because the FileOutputStream below also creates
				// the file, and it is that open failing that returns false.
				tcpdumpFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Mode 755 is set on the empty file before the binary is written, which leaves it
			// executable and writable by this app alone.
			RootCommands.runRootCommand("chmod 755 " + tcpdumpPath);
			
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(tcpdumpPath);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return false;  //加载tcpdump报错
			}
			InputStream is = context.getResources().openRawResource(
					R.raw.tcpdump);
			byte[] temp = new byte[1024];
			int len = 0;
			try {
				// A copy error turns the result false and deletes the partial file, so a later
				// call copies it again.
				while ((len = is.read(temp)) > 0) {
					fos.write(temp, 0, len);
				}
			} catch (IOException e) {
				e.printStackTrace();
				loadresult = false;
				tcpdumpFile.delete();
			}
			try {
				fos.flush();
				fos.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				loadresult=false;   // 加载tcpdump关闭读写流报错
			}
		}
		return loadresult;
	}

	public static boolean dbFileExit() {
		File file = new File(dbPath);
		return file.exists();
	}

	public static boolean fileExit(String filepath) {
		File file = new File(filepath);
		return file.exists();
	}

	public static boolean dbFileExit(String dbPath) {
		File file = new File(dbPath);
		return file.exists();
	}

	public static boolean tracesFileExit() {
		File file = new File(tracesPath);
		return file.exists();
	}

	/**
	 * The rm runs only when the chmod call returns true; otherwise the traces file is left in
	 * place.
	 */
	public static void tracesFileDel() {
		boolean isRoot = false;
		isRoot = RootCommands.runRootCommand("chmod 777 " + tracesPath);
		if (isRoot) {
			RootCommands.runRootCommand("rm " + tracesPath);
		}
	}

	/**
	 * 实现文件的复制功能
	 * 
	 * @param source
	 * @param target
	 */
	public static void fileChannelCopy(File source, File target) {
		// Copies through a 2 MiB buffer, writing exactly the byte count each read returns, and
		// overwrites an existing target; errors are printed, not thrown, so callers cannot tell a
		// partial copy from a complete one.
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(source);
			out = new FileOutputStream(target);
			byte[] buffer = new byte[2097152];
			int i=0;
			while (true) {
				i=in.read(buffer);
				if (i == -1) {
					break;
				}
				out.write(buffer, 0, i );
			}
			in.close();
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 按最后修改时间比较文件夹下相邻的文件，返回最后一个比其后一个文件修改时间更晚的文件的路径；
	 * 文件少于两个时返回空字符串
	 * 
	 * @param file
	 *            文件夹
	 */
	public static String fileSort(File file) {
		// Every outer pass repeats the same comparisons, so the result is the last adjacent pair
		// out of order: for times 3, 1, 2 the pair (3,1) matches and (1,2) does not, giving the
		// first file's path.
		String rebackFilePath = "";
		if (file.exists() && file.listFiles().length >= 2) {
			File[] lastFiles = file.listFiles();
			for (int i = 0; i < lastFiles.length; i++) {
				for (int j = 0; j < lastFiles.length - 1; j++) {
					if ((lastFiles[j].lastModified()) > (lastFiles[j + 1]
							.lastModified())) {
						lastFiles[j].lastModified();
						rebackFilePath = lastFiles[j].getAbsolutePath();
					}
				}
			}
		}
		return rebackFilePath;
	}

	// -------------------文件的按名称排序
	class FileNameComparator implements Comparator {
		/**
		 * Collator.getInstance() uses the default locale, so names sort by that locale's collation
		 * rules rather than by raw char codes.
		 */
		private Collator collator = Collator.getInstance();

		@Override
		public int compare(Object arg0, Object arg1) {
			File oa = (File) arg0;
			File ob = (File) arg1;

			return compareFiles(oa, ob);
		}

		public int compareFiles(File oa, File ob) {
			CollationKey k1 = collator.getCollationKey(((File) oa).getName()
					.toString());
			CollationKey k2 = collator.getCollationKey(((File) ob).getName()
					.toString());
			return k1.compareTo(k2);
		}
	}

	/**
	 * Sorts the list in place and returns the same list, or null unchanged; the comparator is an
	 * inner class, so it needs a DeviceFiles instance.
	 */
	public List<File> getFile(List<File> folderList) {
		if (folderList != null) {
			Collections.sort(folderList, new FileNameComparator());
		}
		return folderList;
	}

	// -------------------文件的按名称排序

	public static void deleteFile(File file) {
		// Directories are emptied depth-first before their own delete, because File.delete fails
		// on a non-empty directory.
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteFile(files[i]);
				}
			}
			file.delete();
		} else {
			Log.e("所删除的文件不存在！", "ok");
		}
	}

	public String getSDPATH() {
		return sdPath;
	}

	/**
	 * 在SD卡上创建文件
	 * 
	 * @param fileName
	 * @throws IOException
	 */
	public File creatSDFile(String fileName) throws IOException {
		File file = new File(sdPath + fileName);
		file.createNewFile();
		return file;
	}

	/**
	 * 在SD卡上创建目录
	 * 
	 * @param dirName
	 */
	public File creatSDDir(String dirName) {
		File dir = new File(sdPath + dirName);
		dir.mkdir();
		return dir;
	}

	/**
	 * 删除SD卡上的文件，并返回其是否仍然存在
	 * 
	 * @param fileName
	 */
	public boolean isFileExist(String fileName) {
		// A missing file also gives false, so true means only that the delete did not take effect.
		File file = new File(sdPath + fileName);
		file.delete();
		return file.exists();
	}

	/**
	 * 将一个InputStream里面读出的数据写到SD卡
	 * 
	 * @param path
	 * @param fileName
	 * @param input
	 */
	public File writeToSDFromInput(String path, String fileName,
			InputStream input) {
		File file = null;
		OutputStream output = null;
		try {
			// creatSDDir makes one directory level, and path is joined straight to fileName, so it
			// must end with a separator: "logs/" and "a.txt" give sdPath + "logs/a.txt".
			creatSDDir(path);
			file = creatSDFile(path + fileName);
			output = new FileOutputStream(file);
			byte buffer[] = new byte[1024];
			int count;
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				input.close();
				output.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		// Null if creating the file threw, and possibly partial if the copy failed, since both
		// errors are only printed.
		return file;
	}

}
