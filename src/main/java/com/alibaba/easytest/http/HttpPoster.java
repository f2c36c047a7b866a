/*
 * Sends this tool's HTTP traffic in three ways: a hand-built multipart POST over
 * HttpURLConnection, two GET helpers that assemble query URLs and run them through HttpTask, and a
 * set of Apache HttpClient multipart uploads that carry files and form fields. Each HttpClient
 * method creates its own DefaultHttpClient with 60-second connect and read timeouts, posts one
 * MultipartEntity, reads the whole reply as UTF-8 and shuts the connection manager down in a
 * finally block, so no connection outlives a call. The email-style helpers then reduce a JSON
 * reply to its code field. The only static state these methods read is userAgent, appactname and
 * the charset, and callers may set the first two before a request.
 */
package com.alibaba.easytest.http;

import com.alibaba.easytest.Util.AppLogger;
import com.alibaba.easytest.device.PerfMetrics;
import com.alibaba.easytest.service.UrlConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpPoster {

	public static String mResult;
	/**
	 * Connect and read timeout in milliseconds (30 s), used only by doHttpPost; the HttpClient
	 * methods use a 60 * 1000 literal instead.
	 */
	public static final int TIMEOUT = 30000;
	public static String fileName;
	
	/**
	 * Sent as the User-Agent header by doHttpPost. Being protected, it can be set by classes in
	 * this package or by subclasses before a request is made.
	 */
	protected static String userAgent;

	/**
	 * Activity-name prefix that doHttpGet(PerfMetrics) strips before sending, so prefix +
	 * "ChatActivity" is reported as "ChatActivity". String.replace removes every occurrence, not
	 * only a leading one.
	 */
	public static String appactname = "com.alibaba.mobileim.ui.";

	/**
	 * Returns the response body when the server answers 200 and the body can be read. Otherwise it
	 * returns a status string: "10" when the request fails or the status is not 200, and "200"
	 * when reading fails after the body stream has opened.
	 */
	public static String doHttpPost(Map<String, String> map, String urls) {
		String result = null;
		URL url = null;
		HttpURLConnection con = null;
		OutputStream out = null;
		InputStream instr = null;
		BufferedReader reader = null;
		// Sentinel result returned when nothing better is known. It stays 10 for connection errors
		// and for any non-200 status, because only the 200 branch overwrites it.
		int code = 10;

		try {
			url = new URL(urls);
			con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			// The same boundary must appear in the Content-Type header and in every delimiter
			// written below, or the server cannot split the parts.
			String boundary = "0xKhTmLbOuNdArY";
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", CHARSET);
			con.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);
			con.setRequestProperty(HTTP.USER_AGENT, userAgent);
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			con.connect();

			out = con.getOutputStream();
			// With a null map, only the closing delimiter is written, which gives a multipart body
			// with no parts.
			if (map != null) {
				StringBuilder sbBuilder = new StringBuilder();
				Iterator localIterator = map.entrySet().iterator();

				Map.Entry entry;
				while (localIterator.hasNext()) {
					entry = (Map.Entry) localIterator.next();
					// Each entry becomes one part. For example, {a=1} writes --boundary, CRLF,
					// Content-Disposition: form-data; name="a", CRLF, CRLF, 1, CRLF. The blank
					// line separates the part headers from the value.
					sbBuilder.append("--" + boundary);
					sbBuilder.append("\r\n");
					sbBuilder.append("Content-Disposition: form-data; name=");
					sbBuilder.append("\"" + (String) entry.getKey() + "\"");
					sbBuilder.append("\r\n");
					sbBuilder.append("\r\n");
					sbBuilder.append((String) entry.getValue());
					sbBuilder.append("\r\n");
				}
				out.write(sbBuilder.toString().getBytes());
			}

			// The closing delimiter, boundary followed by "--", ends the multipart body. It is
			// written even when the map is null.
			out.write(("--" + boundary + "--" + "\r\n").getBytes());

			out.flush();

			// Reading the status completes the request. Any status other than 200 skips the body
			// and falls through to return "10".
			int responseCode = con.getResponseCode();
			if (responseCode == 200) {
				instr = con.getInputStream();
				// once the body stream is open, failures report the response code
				code = responseCode;

				// The body is decoded with the same charset announced in the Charset header.
				// readLine drops line breaks, so a multi-line reply comes back joined into one
				// line.
				reader = new BufferedReader(new InputStreamReader(instr, CHARSET));
				StringBuilder sb = new StringBuilder();
				String line = reader.readLine();
				while (line != null) {
					sb.append(line);
					line = reader.readLine();
				}
				result = sb.toString();
				// Returning from inside the try still runs the finally block, so the reader,
				// streams and connection are closed before the caller gets the body.
				return result;
			}
		} catch (Exception e) {
			// Errors are only logged. Control then reaches the final return, so callers see a code
			// string instead of an exception.
			AppLogger.getLogger().i("网络请求返回异常" + e.getMessage());
		} catch (OutOfMemoryError oome) {
		} finally {
			// Each close is guarded and wrapped separately, so a failure closing one resource does
			// not stop the others from being released or the connection from being disconnected.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (instr != null) {
				try {
					instr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (con != null) {
				con.disconnect();
			}
		}

		// Converts the sentinel or status to text. For example, a 404 response leaves code at 10
		// and returns "10".
		return code + "";
	}
	/**
	 * Charset name used by doHttpPost for both the Charset request header and decoding the reply.
	 */
	private static String CHARSET = "UTF-8";

	/**
	 * Builds a GET URL carrying one set of performance figures from pf, runs it synchronously
	 * through HttpTask.call() on the calling thread, and returns the reply decoded as UTF-8.
	 */
	public static String doHttpGet(PerfMetrics pf)
			throws UnsupportedEncodingException {
		String packageName = "packageName=" + pf.getProcessName();

		// Only this value is URL-encoded. The other values are appended raw, and spaces in them
		// are patched to %20 after the URL is assembled.
		String processName = "&processName="
				+ URLEncoder.encode(pf.getPackageName(), "utf-8");

		String osVersion = "&osVersion=" + pf.getOsversuib();
		String curactivity = "&curactivity="
				+ pf.getCuractivity().replace(appactname, "");
		String perftime = "&perfTime=" + pf.getPerftime();
		String sumCpu = "&sumCpu=" + pf.getSumcpu();
		String uidCpu = "&uidCpu=" + pf.getProcesscpu();
		String sumMem = "&sumMem=" + pf.getSummem();
		String uidMem = "&uidMem=" + pf.getProcessmem();
		String sumTrafficSend = "&sumTrafficSend=" + pf.getSumtrafficsend();
		String sumTrafficReceive = "&sumTrafficReceive="
				+ pf.getSumtrafficreceive();
		String uidTrafficSend = "&uidTrafficSend="
				+ pf.getProcesstrafficsend();
		String uidTrafficReceive = "&uidTrafficReceive="
				+ pf.getProcesstrafficreceive();

		String sumPower = "&sumPower=" + pf.getSumpower();
		String sumCpurunTime = "&sumCpurunTime=" + pf.getSumcpurunime();
		String sdCardMemory = "&sdCardMemory=" + pf.getsdcardmem();
		String scene = "&scene=perfwebapp";

		// The first parameter has no leading "&", so the base URL from UrlConfig must already end
		// where a query parameter can begin. The fixed scene and charset parameters always close
		// the query.
		String url = UrlConfig.getserveUrl() + packageName + processName
				+ osVersion + curactivity + perftime + sumCpu + uidCpu
				+ sumMem + uidMem + sumTrafficSend + sumTrafficReceive
				+ uidTrafficSend + uidTrafficReceive + sumPower
				+ sumCpurunTime + sdCardMemory + scene
				+ "&_input_charset=utf-8";
		// Trimming happens before the space replacement, so only leading and trailing blanks are
		// dropped. Inner spaces become %20; for example "Main Activity" is sent as
		// "Main%20Activity".
		url = url.trim();
		url = url.replace(" ", "%20");

		HttpTask task = new HttpTask("get", url, "", false, false);
		HttpResult res = task.call();
		// Assumes HttpTask filled bytesBody; the bytes are decoded as UTF-8 to match the
		// _input_charset parameter sent in the query.
		String result = new String(res.bytesBody, "UTF-8");

		return result;
	}

	/**
	 * Sends a GET to a caller-built URL. The charset parameter is appended with "&", so uri must
	 * already contain a query string; the reply is logged and returned as UTF-8 text.
	 */
	public static String doHttpGet(String uri)
			throws UnsupportedEncodingException {
		String url = uri  ;
		url += "&_input_charset=utf-8";
		url = url.trim();
		url = url.replace(" ", "%20");

		HttpTask task = new HttpTask("get", url, "", false, false);
		HttpResult res = task.call();
		String result = new String(res.bytesBody, "UTF-8");
		AppLogger.getLogger().i(uri  + "网络请求结果为" + result);

		return result;
	}

	/**
	 * Uploads one file together with process, user, id and file-type fields as a multipart POST to
	 * uri, and returns the raw reply body. It returns "" when the reply has no entity.
	 */
	public static String post(String filename, String uri, String processName,
			String username, String id, String filetype)
			throws ClientProtocolException, IOException, JSONException {

		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60 * 1000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60 * 1000);
		
		HttpPost httpPost = new HttpPost(uri);
		File file = new File(filename);
		MultipartEntity mpEntity = new MultipartEntity();
		FileBody cbFile = new FileBody(file);
		StringBody cbProcessName = new StringBody(processName,Charset.forName("UTF-8"));
		// The user name is URL-encoded before it is wrapped, so a name with spaces or non-ASCII
		// characters arrives percent-encoded rather than as raw UTF-8 text.
		String encode = URLEncoder.encode(username,"UTF-8");
		StringBody cbUserName = new StringBody(encode,Charset.forName("UTF-8"));
		StringBody cbfileame = new StringBody(file.getName());
		StringBody cbfileetype = new StringBody(filetype);
		StringBody cbid = new StringBody(id);

		mpEntity.addPart("file", cbFile);
		mpEntity.addPart("processName", cbProcessName);
		mpEntity.addPart("username", cbUserName);
		// The id argument is sent under the part name "email"; the server reads it by that name.
		mpEntity.addPart("email", cbid);
		mpEntity.addPart("filename", cbfileame);
		mpEntity.addPart("filetype", cbfileetype);
		httpPost.setEntity(mpEntity);
		HttpResponse response;
		String result = "";
		try {
			response = httpClient.execute(httpPost);
			HttpEntity resentity = response.getEntity();
			if (resentity != null) {
				result = EntityUtils.toString(resentity, "utf-8");
			}
			// The entity has already been read by toString; consuming it makes sure its stream is
			// released before the client shuts down.
			if (resentity != null) {
				resentity.consumeContent();
			}
		} finally {
			// Each call owns its client, so shutting down here frees its connections even when
			// execute or reading throws.
			httpClient.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * Posts one attachment with a subject, recipient and content, then returns the reply's JSON
	 * code field. For example, a body of {"code":200,"msg":"ok"} yields "200". If the reply is not
	 * valid JSON or has no code, the raw body is returned; with no entity, "" is returned.
	 */
	public static String postEmail(String filename, String interfacename,
			String subject, String toemail,String content) throws ClientProtocolException,
			IOException, JSONException {

		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60 * 1000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60 * 1000);
		
		HttpPost httpPost = new HttpPost(interfacename);
		File file = new File(filename);

		// All three text fields are URL-encoded before being wrapped as UTF-8 parts, so the
		// receiving side gets percent-encoded text.
		subject = URLEncoder.encode(subject, "UTF-8");
		content = URLEncoder.encode(content, "UTF-8");
		toemail = URLEncoder.encode(toemail, "UTF-8");
	
		MultipartEntity mpEntity = new MultipartEntity();
		FileBody cbFile = new FileBody(file);
		StringBody cbsubject = new StringBody(subject,Charset.forName("UTF-8"));
		// The interfacename form field is always the literal "sendemail". The method argument of
		// the same name is used only as the target URL.
		StringBody cbinterfacename = new StringBody("sendemail");
		StringBody cbtoemail = new StringBody(toemail,Charset.forName("UTF-8"));
		StringBody cbcontent = new StringBody(content,Charset.forName("UTF-8"));
		mpEntity.addPart("file", cbFile);
		mpEntity.addPart("interfacename", cbinterfacename);
		mpEntity.addPart("subject", cbsubject);
		mpEntity.addPart("content", cbcontent);
		mpEntity.addPart("toemail", cbtoemail);
		httpPost.setEntity(mpEntity);

		try {
		HttpResponse response = httpClient.execute(httpPost);
		HttpEntity resentity = response.getEntity();

		String result = "";
		if (resentity != null) {
			result = EntityUtils.toString(resentity, "utf-8");
			AppLogger.getLogger().i(interfacename + "网络请求返回为" + result);
			JSONObject object;
			try {
				// On success, the whole body is replaced by the code field's value as text. If
				// parsing fails, the catch leaves result holding the raw body.
				object = new JSONObject(result);
				String code = String.valueOf(object.get("code"));
				result = code;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (resentity != null) {
			resentity.consumeContent();
		}

		return result;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Same upload-and-read-code flow as postEmail, but with different part names and an extra
	 * token and timestamp pair. The server receives both the token and the strTime used to build
	 * it.
	 */
	public static String postTCPEmail(String filename, String interfacename,
			String subject, String user_name, String toemail, String jobid,
			String protocol_type) throws ClientProtocolException, IOException,
			JSONException {
		long time = System.currentTimeMillis();
		String timestamp = String.valueOf(time);

		String token = null;
		// The token is the MD5 hex of the fixed prefix, the millisecond timestamp and the MD5 hex
		// of the raw user name. For example, timestamp "12345" hashes prefix + "12345" + a
		// 32-character digest. The same timestamp string is sent as strTime.
		String md5p1 = DigestUtils.md5Hex(user_name);
		byte[] temp = null;
		try {
			String p1 = "cntaobao" + timestamp + md5p1;
			temp = p1.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		token = DigestUtils.md5Hex(temp);

		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60 * 1000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60 * 1000);
		
		
		HttpPost httpPost = new HttpPost(interfacename);
		File file = new File(filename);

		subject = URLEncoder.encode(subject, "UTF-8");
		toemail = URLEncoder.encode(toemail, "UTF-8");
		// The user name is encoded only after hashing, so the token covers the raw name while the
		// form field carries the encoded one. Swapping these steps would change the token.
		user_name = URLEncoder.encode(user_name, "UTF-8");

		MultipartEntity mpEntity = new MultipartEntity();
		FileBody cbFile = new FileBody(file);
		StringBody cbsubject = new StringBody(subject,Charset.forName("UTF-8"));
		StringBody cbinterfacename = new StringBody("sendemail");
		StringBody cbuser_name = new StringBody(user_name,Charset.forName("UTF-8"));
		StringBody cbtoemail = new StringBody(toemail,Charset.forName("UTF-8"));
		StringBody cbjobid = new StringBody(jobid);
		StringBody cbtoken = new StringBody(token);
		StringBody cbstrTime = new StringBody(timestamp);
		StringBody cbprotocol_type = new StringBody(protocol_type);

		// This variant uses email_attachment, email_subject and send_email_to as part names, not
		// the file, subject and toemail names used by postEmail.
		mpEntity.addPart("email_attachment", cbFile);
		mpEntity.addPart("interfacename", cbinterfacename);
		mpEntity.addPart("email_subject", cbsubject);
		mpEntity.addPart("user_name", cbuser_name);
		mpEntity.addPart("send_email_to", cbtoemail);
		mpEntity.addPart("jobid", cbjobid);
		mpEntity.addPart("token", cbtoken);
		mpEntity.addPart("strTime", cbstrTime);
		mpEntity.addPart("protocol_type", cbprotocol_type);

		httpPost.setEntity(mpEntity);

		try {
		HttpResponse response = httpClient.execute(httpPost);
		HttpEntity resentity = response.getEntity();
		String result = "";
		if (resentity != null) {
			result = EntityUtils.toString(resentity, "utf-8");
			AppLogger.getLogger().i(interfacename + "网络请求返回为" + result);
			JSONObject object;
			try {
				object = new JSONObject(result);
				String code = String.valueOf(object.get("code"));
				result = code;

			} catch (Exception e) {
				// A parse failure is logged with the raw body, and that body is what the method
				// returns.
				AppLogger.getLogger().i("pcap包上传异常" + result);
				e.printStackTrace();
			}
		}

		if (resentity != null) {
			resentity.consumeContent();
		}

		return result;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Same flow as postEmail but attaches two files, the first under "file" and the second under
	 * "file2", and returns the JSON code field or the raw body.
	 */
	public static String postTwoAnnexEmail(String filename, String filena,
			String interfacename, String subject, String toemail,String content)
			throws ClientProtocolException, IOException, JSONException {

		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60 * 1000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60 * 1000);
		
		HttpPost httpPost = new HttpPost(interfacename);
		File file = new File(filename);// 第一个附件
		File file1 = new File(filena);// 第二个附件

		subject = URLEncoder.encode(subject, "UTF-8");
		content = URLEncoder.encode(content, "UTF-8");
		toemail = URLEncoder.encode(toemail, "UTF-8");

		MultipartEntity mpEntity = new MultipartEntity();
		FileBody cbFile = new FileBody(file);
		FileBody cbfil = new FileBody(file1);
		StringBody cbsubject = new StringBody(subject,Charset.forName("UTF-8"));
		StringBody cbinterfacename = new StringBody("sendemail");
		StringBody cbtoemail = new StringBody(toemail,Charset.forName("UTF-8"));
		StringBody cbcontent = new StringBody(content,Charset.forName("UTF-8"));
		mpEntity.addPart("file", cbFile);
		mpEntity.addPart("file2", cbfil);
		mpEntity.addPart("interfacename", cbinterfacename);
		mpEntity.addPart("subject", cbsubject);
		mpEntity.addPart("content", cbcontent);
		mpEntity.addPart("toemail", cbtoemail);
		httpPost.setEntity(mpEntity);
		HttpResponse response;
		String result = "";
		try {
		response = httpClient.execute(httpPost);
		HttpEntity resentity = response.getEntity();
		if (resentity != null) {
			result = EntityUtils.toString(resentity, "utf-8");
			AppLogger.getLogger().i(interfacename + "网络请求返回为" + result);
			JSONObject object;
			try {
				object = new JSONObject(result);
				String code = String.valueOf(object.get("code"));
				result = code;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (resentity != null) {
			resentity.consumeContent();
		}

		return result;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Same flow as postEmail without any attachment: only the fixed interfacename and the encoded
	 * subject, content and recipient are posted, and the JSON code field or the raw body is
	 * returned.
	 */
	public static String postlogcatEmail(String interfacename, String subject,
			String toemail,String content) throws ClientProtocolException,
			IOException, JSONException {

		HttpClient httpClient = new DefaultHttpClient();

		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60 * 1000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60 * 1000);
		
		HttpPost httpPost = new HttpPost(interfacename);

		subject = URLEncoder.encode(subject, "UTF-8");
		content = URLEncoder.encode(content, "UTF-8");
		toemail = URLEncoder.encode(toemail, "UTF-8");

		MultipartEntity mpEntity = new MultipartEntity();
		StringBody cbsubject = new StringBody(subject,Charset.forName("UTF-8"));
		StringBody cbinterfacename = new StringBody("sendemail");
		StringBody cbtoemail = new StringBody(toemail,Charset.forName("UTF-8"));
		StringBody cbcontent = new StringBody(content,Charset.forName("UTF-8"));
		mpEntity.addPart("interfacename", cbinterfacename);
		mpEntity.addPart("subject", cbsubject);
		mpEntity.addPart("content", cbcontent);
		mpEntity.addPart("toemail", cbtoemail);
		httpPost.setEntity(mpEntity);
		HttpResponse response;
		String result = "";
		try {
		response = httpClient.execute(httpPost);
		HttpEntity resentity = response.getEntity();
		if (resentity != null) {
			result = EntityUtils.toString(resentity, "utf-8");
			AppLogger.getLogger().i("网络请求返回为" + result);
			JSONObject object;
			try {
				object = new JSONObject(result);
				String code = String.valueOf(object.get("code"));
				result = code;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (resentity != null) {
			resentity.consumeContent();
		}

		return result;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	
	/**
	 * Uploads a file plus fields taken from map by fixed keys, posting to the URL that UrlConfig
	 * supplies. The raw reply body is returned, with no JSON reduction.
	 */
	public static String postwithfile(String filename,Map<String,String> map)throws ClientProtocolException, IOException,JSONException{
		String result = "";
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().
		setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60 * 1000);
		httpClient.getParams().
		setParameter(CoreConnectionPNames.SO_TIMEOUT, 60 * 1000);
		// The target URL always comes from UrlConfig. The map's interfaceName value is only sent
		// as a form field.
		String sendmsgUrl = UrlConfig.getsendWWMsgURL();
		String interfaceName =map.get("interfaceName");
		String uid = map.get("uid");
		String passeword = map.get("password");
		String uidsuffix = map.get("uidsuffix");
		String touid = map.get("touid");
		String touidsuffix = map.get("touidsuffix");
		String content = map.get("content");
		String count = map.get("count");
		String isonline = map.get("isonline");
		String sendmsginterval = map.get("sendmsginterval");
		HttpPost httpPost = new HttpPost(sendmsgUrl);
		File file = new File(filename);
		MultipartEntity mpEntity = new MultipartEntity();
		FileBody cbfile = new FileBody(file);//把文件转换成流 
		StringBody cbinterfaceName = new StringBody(interfaceName);
		// Of the map values, only uid is URL-encoded; the others are wrapped as they are.
		uid = URLEncoder.encode(uid,"UTF-8");
		StringBody cbuid = new StringBody(uid,Charset.forName("UTF-8"));
		StringBody cbpasseword = new StringBody(passeword);		
		StringBody cbuidsuffix = new StringBody(uidsuffix);
		StringBody cbtouid = new StringBody(touid);
		StringBody cbtouidsuffix = new StringBody(touidsuffix);
		StringBody cbisonline =new StringBody(isonline);
		mpEntity.addPart("file", cbfile);
		mpEntity.addPart("interfaceName",cbinterfaceName);
		mpEntity.addPart("uid", cbuid);
		mpEntity.addPart("password", cbpasseword);
		mpEntity.addPart("uidsuffix", cbuidsuffix);
		mpEntity.addPart("touid", cbtouid);
		mpEntity.addPart("touidsuffix", cbtouidsuffix);
		mpEntity.addPart("isonline", cbisonline);
		
		httpPost.setEntity(mpEntity);
		HttpResponse respose;
		try {
		respose = httpClient.execute(httpPost);
		HttpEntity resentity = respose.getEntity();
		if(resentity!=null){
			result = EntityUtils.toString(resentity,"utf-8");
			AppLogger.getLogger().i("网络请求返回为"+result);
		}
		if(resentity!=null){
			resentity.consumeContent();		
		}
		return result;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}



	/**
	 * Posts URL-encoded username, title and description fields, plus an optional file, to
	 * interfacename, and returns the raw reply body, or "" when the reply has no entity.
	 */
	public static String tbug_post(String interfacename, String username,
			String title, String description, String filename)
			throws ClientProtocolException, IOException {
		HttpClient httpClient = new DefaultHttpClient();
		// 指定TCP连接超时为60s，读超时为60s
		httpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 60 * 1000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
				60 * 1000);

		HttpPost httpPost = new HttpPost(interfacename);

		File file = new File("");
		MultipartEntity mpEntity = new MultipartEntity();

		// A file part is added only when filename is non-null and non-empty; otherwise the request
		// carries just the three text fields.
		if (filename != null && !"".equals(filename)) {
			file = new File(filename);
			FileBody cbFile = new FileBody(file);
			mpEntity.addPart("file", cbFile);
		}
		String name = URLEncoder.encode(username, "UTF-8");
		StringBody cbusername = new StringBody(name,Charset.forName("UTF-8"));
		String title1 = URLEncoder.encode(title, "UTF-8");
		StringBody cbtitle = new StringBody(title1,Charset.forName("UTF-8"));
		String description1 = URLEncoder.encode(description, "UTF-8");
		StringBody cbdescription = new StringBody(description1,Charset.forName("UTF-8"));
		mpEntity.addPart("title", cbtitle);
		mpEntity.addPart("username", cbusername);
		mpEntity.addPart("description", cbdescription);
		httpPost.setEntity(mpEntity);
		try {
		HttpResponse response = httpClient.execute(httpPost);
		HttpEntity resentity = response.getEntity();

		String result = "";
		if (resentity != null) {
			result = EntityUtils.toString(resentity, "utf-8");
		}
		// 销毁
		if (resentity != null) {
			resentity.consumeContent();
		}

		// 关闭连接管理器并释放资源


		return result;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

	}
	/**
	 * Uploads an APK file under the part "apk" to apkurl with user, job id and the same timestamp
	 * token as postTCPEmail. The interfacename argument travels as the downloadUrl field. Returns
	 * the raw reply, or "" when the reply has no entity.
	 */
	public static String postApkLoad(String filename, String apkurl,String interfacename, String user_name, String jobid)
			throws ClientProtocolException, IOException, JSONException {
		long time = System.currentTimeMillis();
		String timestamp = String.valueOf(time);

		String token = null;
		String md5p1 = DigestUtils.md5Hex(user_name);
		byte[] temp = null;
		try {
			String p1 = "cntaobao" + timestamp + md5p1;
			temp = p1.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		token = DigestUtils.md5Hex(temp);

		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60 * 1000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60 * 1000);
		
		
		HttpPost httpPost = new HttpPost(apkurl);
		File file = new File(filename);


		// Encoded after the token has been computed, so the token hashes the raw user name.
		user_name = URLEncoder.encode(user_name, "UTF-8");

		MultipartEntity mpEntity = new MultipartEntity();
		FileBody cbFile = new FileBody(file);
		StringBody cbuser_name = new StringBody(user_name,Charset.forName("UTF-8"));
		StringBody cbjobid = new StringBody(jobid);
		StringBody cbtoken = new StringBody(token);
		StringBody cbstrTime = new StringBody(timestamp);
		StringBody cbinterfacename = new StringBody(interfacename);

		mpEntity.addPart("apk", cbFile);
		mpEntity.addPart("user_name", cbuser_name);
		mpEntity.addPart("jobid", cbjobid);
		mpEntity.addPart("token", cbtoken);
		mpEntity.addPart("strTime", cbstrTime);
		mpEntity.addPart("downloadUrl", cbinterfacename);

		httpPost.setEntity(mpEntity);

		try {
		HttpResponse response = httpClient.execute(httpPost);
		HttpEntity resentity = response.getEntity();
		String result = "";
		if (resentity != null) {
			result = EntityUtils.toString(resentity, "utf-8");
			AppLogger.getLogger().i(apkurl + "网络请求返回为" + result);
		}

		if (resentity != null) {
			resentity.consumeContent();
		}

		return result;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
		/**
		 * Posts a target URL with user, job id, timestamp token and two option flags to
		 * interfacename, and returns the raw reply body. It carries no file part.
		 */
		public static String postUrlLoad(String targeturl, String interfacename, String user_name, String jobid ,String manual,String traverseSecondary)
						throws ClientProtocolException, IOException, JSONException {
			long time = System.currentTimeMillis();
			String timestamp = String.valueOf(time);

			String token = null;
			String md5p1 = DigestUtils.md5Hex(user_name);
			byte[] temp = null;
			try {
				String p1 = "cntaobao" + timestamp + md5p1;
				temp = p1.getBytes("utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The token is built exactly as in postTCPEmail and postApkLoad, before user_name is
			// URL-encoded below.
			token = DigestUtils.md5Hex(temp);

			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60 * 1000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60 * 1000);
			
			
			HttpPost httpPost = new HttpPost(interfacename);

			user_name = URLEncoder.encode(user_name, "UTF-8");

			MultipartEntity mpEntity = new MultipartEntity();
			StringBody cburl = new StringBody(targeturl);
			StringBody cbuser_name = new StringBody(user_name,Charset.forName("UTF-8"));
			StringBody cbjobid = new StringBody(jobid);
			StringBody cbtoken = new StringBody(token);
			StringBody cbstrTime = new StringBody(timestamp);
			StringBody cbmanual = new StringBody(manual);
			StringBody cbtraverseSecondary = new StringBody(traverseSecondary);

			mpEntity.addPart("url", cburl);
			mpEntity.addPart("user_name", cbuser_name);
			mpEntity.addPart("jobid", cbjobid);
			mpEntity.addPart("token", cbtoken);
			mpEntity.addPart("strTime", cbstrTime);
			// The manual argument is sent under the part name "compatibility".
			mpEntity.addPart("compatibility", cbmanual);
			mpEntity.addPart("traverseSecondary", cbtraverseSecondary);

			httpPost.setEntity(mpEntity);

			try {
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity resentity = response.getEntity();
			String result = "";
			if (resentity != null) {
				result = EntityUtils.toString(resentity, "utf-8");
				AppLogger.getLogger().i(interfacename + "网络请求返回为" + result);
			}

			if (resentity != null) {
				resentity.consumeContent();
			}

			// The raw body is returned without JSON parsing; "" means the reply had no entity.
			return result;
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		}

}
