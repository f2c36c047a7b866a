/*
 * Holds the outcome of one HTTP exchange: the status code, the raw body bytes, the response
 * headers, and a text body that is decoded from the bytes as UTF-8 whenever the result is built
 * from bytes.
 */
package com.alibaba.easytest.http;

import java.io.UnsupportedEncodingException;

import org.apache.commons.httpclient.Header;

public class HttpResult {
	public String responseBody;

	public int statusCode;

    public Header[] headers;

	public byte[] bytesBody;

    public HttpResult(int code,String body){
        this.statusCode = code;
        this.responseBody = body;
    }

	/**
	 * The body is decoded once here, so responseBody holds the UTF-8 text of bytesBody at
	 * construction and does not follow later changes to bytesBody.
	 */
	public HttpResult(int code,byte[] body){
		this.statusCode = code;
		this.bytesBody = body;
		this.responseBody = GetResponseBody();
	}

	public HttpResult(int code,byte[] body,Header[] headers){
		this.statusCode = code;
        this.headers = headers;
		this.bytesBody = body;
		this.responseBody = GetResponseBody();

	}

    /**
     * Status and body are joined by CRLF, for example "200\r\nok".
     */
    public String toString(){
        return Integer.toString(this.statusCode)+"\r\n"+this.responseBody;
    }

    public String GetResponseBody(){
		return GetResponseBody("utf-8");
	}

	/**
	 * Null bytes give an empty string. An unsupported charset name gives a message ending in that
	 * name instead of an exception.
	 */
	public String GetResponseBody(String charSet){
		String result = "";
		try{
			result = (this.bytesBody != null) ? new String(this.bytesBody,charSet) : "";
		} catch(UnsupportedEncodingException e){
			e.printStackTrace();
			result = "Can't Special Charset" + charSet;
		}
		return result;
	}
}
