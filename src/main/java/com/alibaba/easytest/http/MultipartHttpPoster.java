/*
 * Sends multipart/form-data POST requests with Apache Commons HttpClient. One method takes file
 * parts plus text fields, the other takes text fields only. Both add each non-null header, build
 * the parts into an array sized up front and trimmed to the parts actually created, execute the
 * request, and return the response body as a string. Any exception is logged and gives a null
 * return, and the connection is released in every case.
 */
package com.alibaba.easytest.http;

import com.alibaba.easytest.Util.AppLogger;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

public class MultipartHttpPoster {

	/**
	 * header, postBody and files must be non-null, since isEmpty is called on each before any
	 * other use; entries with a null key or value are skipped.
	 */
	public static String postMethodRequestWithFile(String path, Map<String,String> postBody,
			Map<String, String> header, Map<String, File> files) {
		HttpClient client = new HttpClient();
		PostMethod method = null;
		try {
			method = new PostMethod(path);
			if (!header.isEmpty()) {
				for (String key : header.keySet()) {
					if (key != null && header.get(key) != null)
					method.addRequestHeader(key, header.get(key));
				}
			}
			// size starts at 1, so the array is never zero-length; the spare slot is cut off
			// later. Example: 2 files and an empty body give an array of 3, count ends at 2, and
			// Arrays.copyOf keeps 2 parts.
			int size = 1;
			if (!postBody.isEmpty()) {
				size = postBody.size();
			}
			int filesize = 0;
			if (!files.isEmpty()) {
				filesize = files.size();
			}
			Part parts[] = new Part[size + filesize];
			int count = 0;
			if (files != null) {
				// File parts go first, each named by its map key and sent with the content type
				// "multipart/form-data;" and the utf-8 charset.
				for (String file : files.keySet()) {
					if(files.get(file)!=null){
					parts[count] = new FilePart(file, files.get(file),"multipart/form-data;","utf-8");
					count = count + 1;
					}
				
				}
			}
			if (!postBody.isEmpty()) {
				for (String key : postBody.keySet()) {
					if(key!=null&&postBody.get(key)!=null){
					parts[count] = new StringPart(key, postBody.get(key),"utf-8");
					count = count + 1;
					}
				}
			}
			// Copying to count drops the unused slots, which would otherwise be null entries in
			// the part list.
			method.setRequestEntity(new MultipartRequestEntity(Arrays.copyOf(parts, count),method.getParams()));
			method.getParams().setContentCharset("utf8");
			client.executeMethod(method);
			String info = method.getResponseBodyAsString();
			AppLogger.getLogger().i("\u53d1\u9001\u65fa\u65fa\u56fe\u7247\u6d88\u606f\u8fd4\u56de\u503c"+info);
			return info;
		} catch (Exception e) {
			AppLogger.getLogger().i("\u53d1\u9001\u65fa\u65fa\u56fe\u7247\u6d88\u606f\u5931\u8d25"+e.getMessage());
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}
		return null;

	}
	/**
	 * Text-only form of the method above: the same header handling, string parts only, and null on
	 * failure.
	 */
	public static String  postWWtextmsg(String path, Map<String,String> postBody,
			Map<String, String> header){
		HttpClient client = new HttpClient();
		PostMethod method = null;
		try {
			method = new PostMethod(path);
			if (!header.isEmpty()) {
				for (String key : header.keySet()) {
					if (key != null && header.get(key) != null)
					method.addRequestHeader(key, header.get(key));
				}
			}
			int size = 1;
			if (!postBody.isEmpty()) {
				size = postBody.size();
			}
			
			// With an empty body, the one-slot array is trimmed to zero parts, so a multipart body
			// with no fields is sent.
			Part parts[] = new Part[size];
			int count = 0;
			if (!postBody.isEmpty()) {
				for (String key : postBody.keySet()) {
					if(key!=null&&postBody.get(key)!=null){
					parts[count] = new StringPart(key, postBody.get(key),"utf-8");
					count = count + 1;
					}
				}
			}
			
			method.setRequestEntity(new MultipartRequestEntity(Arrays.copyOf(parts, count), method.getParams()));
			method.getParams().setContentCharset("utf8");
			client.executeMethod(method);
			String info = method.getResponseBodyAsString();
			AppLogger.getLogger().i("\u53d1\u9001\u65fa\u65fa\u6587\u672c\u6d88\u606f\u8fd4\u56de\u503c"+info);
			return info;
		} catch (Exception e) {
			AppLogger.getLogger().i("\u53d1\u9001\u65fa\u65fa\u6587\u672c\u6d88\u606f\u5931\u8d25"+e.getMessage());
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}
		return null;
		
	}
	

}
