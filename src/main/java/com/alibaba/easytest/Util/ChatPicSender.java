package com.alibaba.easytest.Util;

import com.alibaba.easytest.http.HttpPoster;
import com.alibaba.easytest.http.HttpResult;
import com.alibaba.easytest.http.HttpTask;
import com.alibaba.easytest.service.UrlConfig;

import org.apache.commons.codec.digest.DigestUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends chat (Wangwang) messages to a user through the backend's sendMsgItf.do: text as the
 * sendWxTxt request with its time token, pictures as a multipart upload. Both block, so callers
 * run them off the UI thread.
 */
public class ChatPicSender {

	/** Sends a text message; true when the backend answered 200. */
	public static boolean sendMsgToUser(String touid, String content) {
		try {
			String strTime = String.valueOf(System.currentTimeMillis());
			String token = DigestUtils.md5Hex(("cntaobao" + strTime + DigestUtils.md5Hex(touid))
					.getBytes("utf-8"));
			StringBuilder url = new StringBuilder(UrlConfig.getsendWWMsgURL()
					+ "?interfaceName=sendWxTxt&touidsuffix=0&isonline=1");
			url.append("&touid=").append(URLEncoder.encode(touid, "utf-8"));
			url.append("&strTime=").append(strTime);
			url.append("&token=").append(token);
			url.append("&content=").append(URLEncoder.encode(content, "utf-8"));
			HttpResult result = new HttpTask("get", url.toString(), "", false, false).call();
			AppLogger.getLogger().i("chat message to " + touid + ": " + result.statusCode);
			return result.statusCode == 200;
		} catch (Exception e) {
			AppLogger.getLogger().e("chat message to " + touid + " failed: " + e);
			return false;
		}
	}

	/**
	 * Sends a picture file; the backend's reply, or "" when it could not be sent. The sending
	 * account (uid, password) is left to the backend.
	 */
	public static String sendPicMsgtoUser(String touid, String imgPath) {
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("interfaceName", "sendWxPic");
		fields.put("uid", "");
		fields.put("password", "");
		fields.put("uidsuffix", "0");
		fields.put("touid", touid);
		fields.put("touidsuffix", "0");
		fields.put("isonline", "1");
		try {
			return HttpPoster.postwithfile(imgPath, fields);
		} catch (Exception e) {
			AppLogger.getLogger().e("chat picture to " + touid + " failed: " + e);
			return "";
		}
	}
}
