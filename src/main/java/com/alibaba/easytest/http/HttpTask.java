/*
 * Runs one HTTP request as a Callable. call() picks a sender by the method string, and each sender
 * builds a fresh commons-httpclient client with its own timeouts, attaches the headers and an
 * optional Cookie header, sends the body, and wraps status, body bytes and headers into an
 * HttpResult. The request content comes from either the string data or the formData map, and each
 * setData overload clears the other one. With usingCookies on, cookies from the client state and
 * from the Set-Cookie header are merged into cookieMap, which callers can read with getMapCookies
 * and hand to a later task through setMapCookies. A caught HttpException or IOException gives
 * status 0 and a body naming the exception type.
 */
package com.alibaba.easytest.http;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class HttpTask implements Callable<HttpResult>{

	/**
	 * Compared case-insensitively in call(). Any value other than post, get, upload or put gives
	 * status 0 with the body "Method Error".
	 */
	private String method;
	
	private String url;

	private Map<String, String> headerMap;

	private String data;

	/**
	 * For post and put this selects a multipart body built from formData. For upload it means data
	 * is a file path.
	 */
	private boolean isFormData;

	/**
	 * When true, addHeaders sends cookieMap as a Cookie header and each response's cookies are
	 * written back into cookieMap.
	 */
	private boolean usingCookies = false;

	private Map<String, String> formData;

	/**
	 * Cookies held in the client state after the last response; getCookies reads them.
	 */
	private Cookie[] cookies;

	/**
	 * Maps cookie names to values; this map is both sent with requests and updated from responses.
	 * It can also hold a "Cookie" key with the joined Set-Cookie text.
	 */
	private Map<String, String> cookieMap = new HashMap<String, String>();

	private static String globalPrefix;
	
	/**
	 * Only stores the value; nothing else in this class reads globalPrefix.
	 */
	public static void prepareHttpRequest(String url){
		globalPrefix = url;
	}

	/**
	 * formData stays null, so call() sends data as a raw body for post and put.
	 */
	public HttpTask(String method,String url,String data,boolean isFormData,
			boolean usingCookies){
		this.method = method;
		this.url = url;
		this.data = data;
		this.isFormData = isFormData;
		this.usingCookies = usingCookies;
	}
	
	public HttpTask(String method,String url,Map<String, String> formData,boolean isFormData,
			boolean usingCookies){
		this.method = method;
		this.url = url;
		this.formData = formData;
		this.isFormData = isFormData;
		this.usingCookies = usingCookies;
	}
	
	public void setMethod(String method){
		this.method = method;
	}
	
	public void setUrl(String url){
		this.url = url;
	}
	
	/**
	 * Clearing data keeps exactly one body source set, which call() relies on when it chooses the
	 * post mode.
	 */
	public void setData(Map<String,String> data){
		this.formData = data;
		this.data = null;
	}

	public void setData(String data){
		this.data = data;
		this.formData = null;
	}
	
	public void setIsFormData(boolean isFormData){
		this.isFormData = isFormData;
	}
	
	public void setUsingCookies(boolean isUsingCookies){
		this.usingCookies = isUsingCookies;
	}
	
	public void setMapHeader(Map<String,String> headerMap){
		this.headerMap = headerMap;
	}

	/**
	 * The given map itself is mutated by captureCookies, so a map shared between tasks sees the
	 * cookies each response returns.
	 */
	public void setMapCookies(Map<String, String> cookieMap){
		this.cookieMap = cookieMap;
	}

    public Map<String, String> getMapCookies(){
        return this.cookieMap;
    }

    @Override
    public HttpResult call() {

        HttpResult ret = null;
        if(method.compareToIgnoreCase("post") == 0){
            if(formData != null && formData.size() > 0){
                ret = sendPost(false);
            } else{
                ret = sendPost(true);
            }
        } else if(method.compareToIgnoreCase("get") == 0){
            ret = sendGet();
        } else if(method.compareToIgnoreCase("upload") == 0){
            ret = uploadFile();
        } else if(method.compareToIgnoreCase("put") == 0){
            if(formData != null && formData.size() > 0){
                ret = sendPut(false);
            } else{
                ret = sendPut(true);
            }
        } else{
            System.out.println("error");
            ret = new HttpResult(0,"Method Error");
        }
        return ret;
    }

	/**
	 * Sends data as the POST body, streamed from the file named by data when isFormData is set, or
	 * otherwise from data's bytes in the platform default charset. Timeouts are 10 s to connect
	 * and 10 s per read at the connection manager, plus a 30 s method-level socket timeout.
	 */
	private HttpResult uploadFile(){
		if (url == null || url.trim().equals("")) {
			throw new IllegalArgumentException("argument error!");
		}
		HttpClient httpclient = new HttpClient();

		HttpConnectionManagerParams connMgrParams = httpclient
				.getHttpConnectionManager().getParams();
		connMgrParams.setConnectionTimeout(10000);
		connMgrParams.setSoTimeout(10000);

		PostMethod post = new PostMethod(url);

		if ((headerMap != null && headerMap.size() > 0) || usingCookies) {
			addHeaders(post);
		}
			post.getParams().setParameter("http.socket.timeout", 30000);
			post.getParams().setParameter("http.protocol.content-charset",
					"GBK");
			// These defaults stay in place when execution throws, so the finally block always has
			// values to build a result.
			int code = 0;
			byte[] body = "".getBytes();
			Header[] responseHeaders = null;
			HttpResult ret;
			FileInputStream fis = null;
			try {
				InputStreamRequestEntity isr;
				if (isFormData) {
					// data holds a file path to upload
					fis = new FileInputStream(this.data);
					isr = new InputStreamRequestEntity(fis);
				} else {
					ByteArrayInputStream bis = new ByteArrayInputStream(
							data.getBytes());
					isr = new InputStreamRequestEntity(bis);
				}
				post.setRequestEntity(isr);
				code = httpclient.executeMethod(post);
				body = post.getResponseBody();
				responseHeaders = post.getResponseHeaders();
				if (usingCookies) {
					captureCookies(httpclient, post);
				}
			} catch (HttpException e) {
				e.printStackTrace();
				body = "HttpException".getBytes();
			} catch (IOException e) {
				e.printStackTrace();
				body = "IOException".getBytes();
			} finally {
				// The result is built in finally, so one exists even after a caught exception. The
				// connection and the file stream are then released.
				ret = new HttpResult(code,body,responseHeaders);
				post.releaseConnection();
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return ret;
	}

	/**
	 * With isFormData, formData goes out as a multipart body and isRaw is ignored. Otherwise isRaw
	 * false sends formData as URL-encoded name-value pairs, and true sends the data string as the
	 * entity. Timeouts are 30 s to connect and 120 s per read at the manager, plus a 30 s
	 * method-level socket timeout.
	 */
	private HttpResult sendPost(boolean isRaw) {
		if (url == null || url.trim().equals("")) {
			throw new IllegalArgumentException("argument error!");
		}
		HttpClient httpclient = new HttpClient();

		HttpConnectionManagerParams connMgrParams = httpclient
				.getHttpConnectionManager().getParams();
		connMgrParams.setConnectionTimeout(30000);
		connMgrParams.setSoTimeout(120000);

		PostMethod post = new PostMethod(url);

		if ((headerMap != null && headerMap.size() > 0) || usingCookies) {
			addHeaders(post);
		}

		post.getParams().setParameter("http.socket.timeout", 30000);
		post.getParams().setParameter("http.protocol.content-charset", "GBK");
		if (isFormData) {
			// buildMultipartEntity returns null for a null or empty map, which leaves the post
			// without a body entity.
			post.setRequestEntity(buildMultipartEntity(formData, post
					.getParams()));
		} else {
			if(!isRaw){
				post.setRequestBody(buildNameValuePairs(formData));
			} else {
				StringRequestEntity entity = new StringRequestEntity(data);
				post.setRequestEntity(entity);
			}
		}
		int code = 0;
		byte[] body = "".getBytes();
		Header[] responseHeaders = null;
		HttpResult ret;
		try {
			httpclient.executeMethod(post);
			// executeMethod's return value is not kept; the status is read back from the method
			// instead.
			code = post.getStatusCode();
			body = post.getResponseBody();
			responseHeaders = post.getResponseHeaders();
			if (usingCookies) {
				captureCookies(httpclient, post);
			}

		} catch (HttpException e) {
			e.printStackTrace();
			body = "HttpException".getBytes();
		} catch (IOException e) {
			e.printStackTrace();
			body = "IOException".getBytes();
		} finally {
			ret = new HttpResult(code,body,responseHeaders);
			post.releaseConnection();
		}
		return ret;
	}

	/**
	 * The body depends only on isFormData: a multipart form from formData, or else the data string
	 * as a string entity.
	 */
	private HttpResult sendPut(boolean isRaw) {
		if (url == null || url.trim().equals("")) {
			throw new IllegalArgumentException("argument error!");
		}
		HttpClient httpclient = new HttpClient();

		HttpConnectionManagerParams connMgrParams = httpclient
				.getHttpConnectionManager().getParams();
		connMgrParams.setConnectionTimeout(30000);
		connMgrParams.setSoTimeout(120000);

		PutMethod put = new PutMethod(url);

		if ((headerMap != null && headerMap.size() > 0) || usingCookies) {
			addHeaders(put);
		}

		put.getParams().setParameter("http.socket.timeout", 30000);
		put.getParams().setParameter("http.protocol.content-charset", "GBK");
		if (isFormData) {
			put.setRequestEntity(buildMultipartEntity(formData, put.getParams()));
		} else {
			StringRequestEntity entity = new StringRequestEntity(data);
			put.setRequestEntity(entity);
		}
		int code = 0;
		byte[] body = "".getBytes();
		Header[] responseHeaders = null;
		HttpResult ret;
		try {
			httpclient.executeMethod(put);
			code = put.getStatusCode();
			body = put.getResponseBody();
			responseHeaders = put.getResponseHeaders();
			if (usingCookies) {
				captureCookies(httpclient, put);
			}

		} catch (HttpException e) {
			e.printStackTrace();
			body = "HttpException".getBytes();
		} catch (IOException e) {
			e.printStackTrace();
			body = "IOException".getBytes();
		} finally {
			ret = new HttpResult(code,body,responseHeaders);
			put.releaseConnection();
		}
		return ret;
	}


	/**
	 * Builds a new map on each call from the cookies captured at the last response. Before any
	 * response, or with cookies off, the map is empty. For duplicate names the later cookie wins.
	 */
	public Map<String, String> getCookies() {
		Map<String, String> cookieMap = new HashMap<String, String>();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				cookieMap.put(cookies[i].getName(), cookies[i].getValue());
			}
		}
		return cookieMap;
	}

	/**
	 * Each headerMap entry is added as a request header and echoed to standard output. The Cookie
	 * header is added only when the joined cookie text is not blank.
	 */
	private void addHeaders(HttpMethod method) {
		if (headerMap != null) {
			for (Map.Entry<String, String> entry : headerMap.entrySet()) {
				Header requestHeader = new Header();
				requestHeader.setName(entry.getKey());
				requestHeader.setValue(entry.getValue());
                System.out.println("HEADER" + entry.getKey() + entry.getValue());
				method.addRequestHeader(requestHeader);
			}
		}
		if (usingCookies) {
			Header header = new Header();
			header.setName("Cookie");
			String cookieValue = buildCookieHeader();
			if (cookieValue.trim().length() > 0) {
				header.setValue(cookieValue);
				method.addRequestHeader(header);
			}
		}
	}

	/**
	 * Joins entries as name=value each followed by ';', so {"sid":"x"} gives "sid=x;". The order
	 * follows the map's iteration order.
	 */
	private String buildCookieHeader() {
		StringBuilder builder = new StringBuilder("");
		for (Map.Entry<String, String> entry : cookieMap.entrySet()) {
			builder.append(entry.getKey()).append('=').append(entry.getValue())
					.append(';');
		}
		return builder.toString();
	}

	/**
	 * Client-state cookies are copied into cookieMap first, and then the elements of the
	 * Set-Cookie header overwrite any matching names. For example, "sid=x" stores sid=x and also
	 * "Cookie" = "sid=x;".
	 */
	private void captureCookies(HttpClient httpclient, HttpMethod method) {
		cookies = httpclient.getState().getCookies();
		saveCookies(cookies);
		Header header = method.getResponseHeader("Set-Cookie");
		String cookies = "";
		if (header != null) {
			HeaderElement[] headers = header.getElements();
			for (HeaderElement headerElement : headers) {
				cookieMap.put(headerElement.getName(), headerElement.getValue());
				cookies = cookies + headerElement.getName() + "="
						+ headerElement.getValue() + ";";
			}
			cookieMap.put("Cookie", cookies);
		}
	}
	
	/**
	 * Timeouts are 10 s to connect and 12 s per read at the manager, plus a 10 s method-level
	 * socket timeout. The status comes straight from executeMethod.
	 */
	private HttpResult sendGet() {
		if (url == null || url.trim().equals("")) {
			throw new IllegalArgumentException("argument error!");
		}
		HttpClient httpclient = new HttpClient();

		HttpConnectionManagerParams connMgrParams = httpclient
				.getHttpConnectionManager().getParams();
		connMgrParams.setConnectionTimeout(10000);
		connMgrParams.setSoTimeout(12000);

		GetMethod get = new GetMethod(url);

		if ((headerMap != null && headerMap.size() > 0) || usingCookies) {
			addHeaders(get);
		}
		get.getParams().setParameter("http.socket.timeout", 10000);
		get.getParams().setParameter("http.protocol.content-charset", "GBK");
		int code = 0;
		byte[] content = "".getBytes();
		Header[] responseHeaders = null;
		HttpResult ret;
		try {
			code = httpclient.executeMethod(get);
			content = get.getResponseBody();
			responseHeaders = get.getResponseHeaders();
			if (usingCookies) {
				captureCookies(httpclient, get);
			}
		} catch (HttpException e) {
			e.printStackTrace();
			content = "HttpException".getBytes();
		} catch (IOException e) {
			e.printStackTrace();
			content = "IOException".getBytes();
		} finally {
			ret = new HttpResult(code,content,responseHeaders);
			get.releaseConnection();
		}
		return ret;
	}

	/**
	 * Entries are copied in array order, so a later cookie with a repeated name replaces an
	 * earlier one.
	 */
	private void saveCookies(Cookie[] cookies) {
		for (int i = 0; i < cookies.length; i++) {
			cookieMap.put(cookies[i].getName(), cookies[i].getValue());
		}
	}

	/**
	 * Builds one StringPart per entry, each encoded in gbk, and returns null when the map is null
	 * or empty.
	 */
	private static MultipartRequestEntity buildMultipartEntity(
			Map<String, String> paramMap, HttpMethodParams params) {
		if (paramMap != null && paramMap.size() > 0) {
			Part[] parts = new Part[paramMap.size()];
			Iterator<Entry<String, String>> iterator = paramMap.entrySet()
					.iterator();
			int index = 0;
			while (iterator.hasNext()) {
				Entry<String, String> entry = iterator.next();
				parts[index] = new StringPart(entry.getKey(), entry.getValue(),
						"gbk");
				index++;
			}
			return new MultipartRequestEntity(parts, params);
		}
		return null;
	}

	/**
	 * A null or empty map gives an empty array rather than null. The array order follows the map's
	 * iteration order.
	 */
	private static NameValuePair[] buildNameValuePairs(
			Map<String, String> paramMap) {
		NameValuePair[] valuePairs = null;
		if (paramMap != null && paramMap.size() > 0) {
			valuePairs = new NameValuePair[paramMap.size()];
			Iterator<Entry<String, String>> iterator = paramMap.entrySet()
					.iterator();
			int index = 0;
			while (iterator.hasNext()) {
				Entry<String, String> entry = iterator.next();
				valuePairs[index] = new NameValuePair(entry.getKey(),
						entry.getValue());
				index++;
			}
		} else {
			return new NameValuePair[0];
		}
		return valuePairs;
	}

	/**
	 * Opens a new connection on each of up to time attempts and stops at the first 200. Any other
	 * status, or an IOException, moves on to the next attempt. For example, with time 3 and
	 * responses 500, 500, 200 the result is true on the third attempt. A blank or malformed URL,
	 * or time of 0 or less, gives false.
	 */
	public static boolean isValidConnect(String url, int time) {
		boolean flag = false;
		if (url == null || url.trim().equals("")) {
			return false;
		}
		URL conn;
		try {
			conn = new URL(url);
		} catch (MalformedURLException e) {
			return flag;
		}
		for (int i = 0; i < time; i++) {
			HttpURLConnection httpConn = null;
			try {
				httpConn = (HttpURLConnection) conn
						.openConnection();
				if (httpConn.getResponseCode() == 200) {
					flag = true;
					break;
				}
			} catch (IOException e1) {
				flag = false;
			} finally {
				if (httpConn != null) {
					httpConn.disconnect();
				}
			}
		}
		return flag;
	}

	public static boolean isValidConnect(String url) {
		return isValidConnect(url, 3);
	}

	/**
	 * Sample run: posts {"key":"value"} as URL-encoded pairs with cookie handling on.
	 */
	public static void main(String[] args) {
		Map<String,String> map = new HashMap<String, String>();
		map.put("key","value");
		HttpTask test = new HttpTask("post","http://shop.example",map,false,true);
		test.call();
	}
}
