/*
 * Provides helpers for text files: reading a whole file, keeping matching lines, taking the last
 * line, splitting a string into fixed-length pieces and counting lines. The reading methods catch
 * their own exceptions and fall back to an empty string or false, while getTotalLines lets
 * IOException reach the caller. Text is decoded with the platform default charset.
 */
package com.alibaba.easytest.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

public class FileHelper {

	/**
	 * 读取文件的全部内容
	 * 
	 * @param path
	 * @return
	 */
	public String read(String path) {
		String fileContent = "";
		try {
			File sdPath = new File(path);
			FileInputStream fis = new FileInputStream(sdPath);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			byte[] buf = new byte[1024];
			int len = 0;
			while ((len = fis.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			fis.close();
			// Any failure before this point leaves fileContent empty, so a file that fails
			// mid-read returns "" rather than the bytes read so far.
			fileContent = bos.toString();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileContent;
	}


	/**
	 * 读取文本文件中包含指定字符串的行，并保存到目标文件中
	 * 
	 * @param srcFlieName
	 * @param matchstring
	 * @param targetFlieName
	 */
	public boolean readtoFile(String srcFlieName,String matchstring,
			String targetFlieName) {
		try {
			// The target is created even when no line matches, and is then overwritten, not
			// appended to.
			File myFile = new File(targetFlieName);
			if (!myFile.exists()) {
				myFile.createNewFile();
			}
			FileReader fr;
			String line;
			BufferedReader br;
			fr = new FileReader(srcFlieName);
			br = new BufferedReader(fr);
			String result = "";
			while ((line = br.readLine()) != null) {
				// contains is case-sensitive and an empty matchstring matches every line; each
				// kept line is ended with \r\n.
				if (line.contains(matchstring)) {
					result += line + "\r\n";
				}
			}
			br.close();
			fr.close();
			FileWriter writer = new FileWriter(targetFlieName);
			BufferedWriter smallwriter = new BufferedWriter(writer);
			smallwriter.write(result);
			smallwriter.close();
			writer.close();
			return true;
		} catch (Exception e) {
			e.getStackTrace();
			return false;
		}
	}
	
	/**
	 * 读取文本文件中包含指定字符串的行，并以字符串返回
	 * 
	 * @param srcFlieName
	 * @param matchstring
	 */
	public String readtoFileRebackStr(String srcFlieName,String matchstring) {
		String result="";
		try {

			FileReader fr;
			String line;
			BufferedReader br;
			fr = new FileReader(srcFlieName);
			br = new BufferedReader(fr);
			
			// A read error keeps the lines matched so far, since result is returned after the
			// catch.
			while ((line = br.readLine()) != null) {
				if (line.contains(matchstring)) {
					result += line + "\r\n";
				}
			}
			br.close();
			fr.close();
		} catch (Exception e) {
			e.getStackTrace();

		}
		return result;
	}

	/**
	 * 读取文件的最后一行
	 * 
	 * @param filePath
	 * @return
	 */
	public String readFileEnd(String filePath) {
		String lastline = "";
		String fileline = "";
		List<String> lines = new ArrayList<String>();
		try {
			FileReader fr = new FileReader(filePath);
			BufferedReader br = new BufferedReader(fr);
			while ((fileline = br.readLine()) != null) {
				lines.add(fileline);
			}
			br.close();
			fr.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		int lineSum = lines.size();
		// An empty or unreadable file leaves the list empty and gives "".
		if(lineSum>= 1){
			lastline = lines.get(lineSum - 1);
		}

		return lastline;
	}

	/**
	 * 按照指定长度划分字符串
	 * 
	 * @param srcString
	 * @param lilen
	 * @return
	 */
	public String[] stringDivision(String srcString, int lilen) {
		String[] spr;
		String lastsrt;
		int strlen = srcString.length();
		int row;
		// row is the length divided by lilen, rounded up: "abcde" with lilen 2 gives row 3 and
		// pieces "ab", "cd", "e"; lilen must be positive, and an empty string gives an empty
		// array.
		if (strlen % lilen == 0) {
			row = strlen / lilen;
		} else {
			row = strlen / lilen + 1;
		}
		spr = new String[row];

		for (int i = 0; i < row; i++) {
			if (i == row - 1) {
				lastsrt = srcString.substring(i * lilen, strlen);
				spr[i] = lastsrt;
			} else {
				spr[i] = srcString.substring(i * lilen, i * lilen + lilen);
			}
		}
		return spr;
	}


	public int getTotalLines(File file) throws IOException { // 用来统计行数
		FileReader in = new FileReader(file);
		LineNumberReader reader = new LineNumberReader(in);
		String s = reader.readLine();
		int lines = 0;
		// A final line without a trailing newline still counts, and an empty file gives 0.
		while (s != null) {
			lines++;
			s = reader.readLine();
		}
		reader.close();
		in.close();
		return lines;
	}
}
