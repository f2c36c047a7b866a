/*
 * Reads one value out of a JSON string, and reflows JSON text for HTML display with <br> breaks
 * and tab indentation.
 */
package com.alibaba.easytest.Util;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * json转换,自动换行,添加制表符
 * 
 */    

public class JsonUtil {

	/**
	 * @Title: getjsonstring
	 * @Description:(根据key获取网络请求返回结果中的值)
	 * @param key
	 *            对象属性的名称
	 * @param jsonstring
	 *            接口获取返回的Json对象
	 */
	public static String getjsonstring(String key, String jsonstring) {
		// Returns "" when the text is not a JSON object or the key is absent, since getString
		// throws a JSONException in both cases and it is caught here.
		String value = "";
		try {
			JSONObject jsonObject = new JSONObject(jsonstring);

			value = jsonObject.getString(key);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return value;
	}

	/**
	 * 逐字符遍历,json换行
	 */
	public static String format(String jsonStr) {
		int level = 0;
		StringBuffer jsonForMatStr = new StringBuffer();
		for(int i=0;i<jsonStr.length();i++){
			char c = jsonStr.charAt(i);
			// Indentation is added before the first character after a break, e.g. "{"a":1}"
			// becomes "{<br>\t"a":1<br>}"; closing brackets emit their own break and indent at the
			// reduced level.
			if(level>0&&jsonForMatStr.toString().endsWith("<br>")){
				jsonForMatStr.append(getLevelStr(level));
			}
			switch (c) {
			case '{':
			case '[':
				jsonForMatStr.append(c + "<br>");
				level++;
				break;
			case ',':
				jsonForMatStr.append(c + "<br>");
				break;
			case '}':
			case ']':
				jsonForMatStr.append("<br>");
				level--;
				jsonForMatStr.append(getLevelStr(level));
				jsonForMatStr.append(c);
				break;
			default:
				jsonForMatStr.append(c);
				break;
			}
		}
		return jsonForMatStr.toString();

	}

	private static String getLevelStr(int level){
		StringBuffer levelStr = new StringBuffer();
		for(int levelI = 0;levelI<level ; levelI++){
			levelStr.append("\t");
		}
		return levelStr.toString();
	}
}
