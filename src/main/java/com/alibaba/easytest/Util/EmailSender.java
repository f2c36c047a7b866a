/*
 * Sends email through a remote HTTP service. Each send method builds a multipart POST to
 * UrlConfig.gettcpdumpserverUrl() with interfacename set to "sendemail" plus subject, content and
 * toemail fields, and adds none, one or two file parts. Every call uses its own DefaultHttpClient
 * with 60-second connect and read timeouts and shuts its connection manager down when done. The
 * result is the "code" value of a JSON reply, or the raw reply text when that cannot be read, or
 * an empty string when the reply has no body.
 */
package com.alibaba.easytest.Util;

import android.util.Log;

import com.alibaba.easytest.service.UrlConfig;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailSender {
	public static final int TIMEOUT = 1000 * 30;
	private static String logTag = "Log";

	/**
	 * 判断邮箱格式（是否包含@）
	 * @param email 对方邮箱
	 * @return
	 */
	public static boolean emailFormat(String email) {
		// find() over ".*@.*" succeeds when an @ appears anywhere, so "@" alone or "a@b@c" passes;
		// nothing else about the address is checked.
		boolean tag = true;
		final String pattern1 = ".*@.*";
		final Pattern pattern = Pattern.compile(pattern1);
		final Matcher mat = pattern.matcher(email);
		if (!mat.find()) {
			tag = false;
		}
		return tag;
	}

	/**
	 * 通过服务器发送邮件，返回服务器结果中的code，无法解析时返回原始结果
	 */
	public static String postEmail(String subject,
			String adress, String content) throws ClientProtocolException,
			IOException, JSONException {
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 1000 * 60);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
				1000 * 60);
		HttpPost httpPost = new HttpPost(UrlConfig.gettcpdumpserverUrl());

		// URLEncoder turns spaces into "+" and non-ASCII characters into %XX UTF-8 escapes, e.g.
		// "a b" becomes "a+b", so the service receives these fields percent-encoded even though
		// they are wrapped as UTF-8 bodies.
		String subjectnew = URLEncoder.encode(subject, "UTF-8");
		String contentnew = URLEncoder.encode(content, "UTF-8");
		String adressnew = URLEncoder.encode(adress, "UTF-8");
		MultipartEntity entity = new MultipartEntity();
		StringBody fileBody1 = new StringBody(subjectnew,
				Charset.forName("UTF-8"));
		// This part uses StringBody's default charset; the value is plain ASCII, so the charset
		// does not alter it.
		StringBody fileBody2 = new StringBody("sendemail");
		StringBody fileBody3 = new StringBody(adressnew,
				Charset.forName("UTF-8"));
		StringBody fileBody4 = new StringBody(contentnew,
				Charset.forName("UTF-8"));
		entity.addPart("interfacename", fileBody2);
		entity.addPart("subject", fileBody1);
		entity.addPart("content", fileBody4);
		entity.addPart("toemail", fileBody3);
		httpPost.setEntity(entity);
		try {
		HttpResponse httpResponse = httpClient.execute(httpPost);

		// 获取返回的数据
		HttpEntity resEntity = httpResponse.getEntity();
		// Stays empty when the response has no entity; otherwise the raw body is kept unless
		// parsing and the "code" lookup both succeed, in which case String.valueOf turns a numeric
		// code such as 200 into "200".
		String code = "";
		if (resEntity != null) {

			String str = EntityUtils.toString(resEntity, "utf-8");
			code = str;
			try {
				JSONObject jsonObject = new JSONObject(str);
				code = String.valueOf(jsonObject.get("code"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (resEntity != null) {
			// Releases the response content; the finally block then shuts the client down whether
			// execute succeeds or throws.
			resEntity.consumeContent();
		}

		return code;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * 带一个附件发送邮件
	 * 
	 * @param uploadFile
	 *            附件的文件路径
	 * @return
	 * @throws JSONException
	 */
	public static String postfileEmail(String uploadFile, String subject,
			String adress, String content) throws ClientProtocolException,
			IOException, JSONException {
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 1000 * 60);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
				1000 * 60);
		HttpPost httpPost = new HttpPost(UrlConfig.gettcpdumpserverUrl());
		// A missing file logs size 0 here and only fails when execute streams the file part,
		// raising an IOException to the caller.
		File file = new File(uploadFile);
		Log.i(logTag, "filesize:" + file.length());
		String subjectnew = URLEncoder.encode(subject, "UTF-8");
		String contentnew = URLEncoder.encode(content, "UTF-8");
		String adressnew = URLEncoder.encode(adress, "UTF-8");
		MultipartEntity entity = new MultipartEntity();
		FileBody fileBody = new FileBody(file);
		StringBody fileBody1 = new StringBody(subjectnew,
				Charset.forName("UTF-8"));
		StringBody fileBody2 = new StringBody("sendemail");
		StringBody fileBody3 = new StringBody(adressnew,
				Charset.forName("UTF-8"));
		StringBody fileBody4 = new StringBody(contentnew,
				Charset.forName("UTF-8"));
		// The attachment goes under the "file" part name, and FileBody uses the file's own name as
		// the uploaded filename.
		entity.addPart("file", fileBody);
		entity.addPart("interfacename", fileBody2);
		entity.addPart("subject", fileBody1);
		entity.addPart("content", fileBody4);
		entity.addPart("toemail", fileBody3);
		httpPost.setEntity(entity);
		try {
		HttpResponse httpResponse = httpClient.execute(httpPost);

		// 获取返回的数据
		HttpEntity resEntity = httpResponse.getEntity();
		String code = "";
		if (resEntity != null) {

			String str = EntityUtils.toString(resEntity, "utf-8");
			code = str;
			try {
				JSONObject jsonObject = new JSONObject(str);
				code = String.valueOf(jsonObject.get("code"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (resEntity != null) {
			resEntity.consumeContent();
		}

		return code;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * 带两个附件发送邮件
	 */
	public static String postTwoAnnexEmail(String uploadFile,
			String uploadFile2, String subject, String adress, String content)
			throws ClientProtocolException, IOException, JSONException {
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 1000 * 60);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
				1000 * 60);
		HttpPost httpPost = new HttpPost(UrlConfig.gettcpdumpserverUrl());
		File file = new File(uploadFile);
		Log.i(logTag, "firstfilesize:" + file.length());
		File file2 = new File(uploadFile2);
		Log.i(logTag, "secfilesize:" + file2.length());
		String subjectnew = URLEncoder.encode(subject, "UTF-8");
		String contentnew = URLEncoder.encode(content, "UTF-8");
		String adressnew = URLEncoder.encode(adress, "UTF-8");
		MultipartEntity entity = new MultipartEntity();
		FileBody fileBody = new FileBody(file);
		FileBody fileBody2 = new FileBody(file2);
		StringBody fileBody1 = new StringBody(subjectnew,
				Charset.forName("UTF-8"));
		StringBody fileBody22 = new StringBody("sendemail");
		StringBody fileBody3 = new StringBody(adressnew,
				Charset.forName("UTF-8"));
		StringBody fileBody4 = new StringBody(contentnew,
				Charset.forName("UTF-8"));
		entity.addPart("file", fileBody);
		// The second attachment uses the part name "file2"; the text fields follow as in the
		// single-file sender.
		entity.addPart("file2", fileBody2);
		entity.addPart("interfacename", fileBody22);
		entity.addPart("subject", fileBody1);
		entity.addPart("content", fileBody4);
		entity.addPart("toemail", fileBody3);
		httpPost.setEntity(entity);
		try {
		HttpResponse httpResponse = httpClient.execute(httpPost);

		// 获取返回的数据
		HttpEntity resEntity = httpResponse.getEntity();
		String code = "";
		if (resEntity != null) {
			String str = EntityUtils.toString(resEntity, "utf-8");
			code = str;
			// Unlike the other two senders, this one logs the full reply text before parsing it.
			Log.i(logTag, "http请求的结果为:" + str);
			try {
				JSONObject jsonObject = new JSONObject(str);
				code = String.valueOf(jsonObject.get("code"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (resEntity != null) {
			resEntity.consumeContent();
		}

		return code;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
