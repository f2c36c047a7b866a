/*
 * Pulls a per-user configuration from the cloud config URL into a private SharedPreferences file,
 * pushes single setting changes back to the server, and reports the device's push client id and
 * hardware details. getCloudSetting saves the username along with the fetched fields.
 * updateConfigBytype reads that saved username and sends nothing without it, so getCloudSetting
 * must first succeed with code "200". All three methods send GET requests through
 * HttpPoster.doHttpGet and share the preferences handle opened in the constructor.
 */
package com.alibaba.easytest.http;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.easytest.Util.AppLogger;
import com.alibaba.easytest.device.SystemUtils;
import com.alibaba.easytest.service.UrlConfig;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.tcms.TCMResult;
import com.alibaba.tcms.XPushManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CloudConfigManager {
  private Context context;
  /**
   * Preferences file named by the constructor argument and opened in private mode; every read and
   * write in this class goes through it.
   */
  private SharedPreferences sp;

  public CloudConfigManager(Context context, String mysharedpreference) {
    this.context = context;
    sp = context.getSharedPreferences(mysharedpreference,
        Context.MODE_PRIVATE);
  }

  /**
   * @Title: getCloudSetting
   * @Description: 服务器获取配置信息，获取到存放到本地
   * @param username
   * @return boolean
   */
  public boolean getCloudSetting(String username) {
    String request;
    String returndata = null;
    try {
      // The encoded username is appended directly after the base URL, with no separator added
      // here.
      request = UrlConfig.getCloudConfigurl()
          + URLEncoder.encode(username, "utf-8");
    } catch (UnsupportedEncodingException e2) {
      request = null;
      AppLogger.getLogger().i("获取云端化的url失败"+e2.getMessage());
    }

    try {
      AppLogger.getLogger().i("获取云端化的请求为"+request);
      returndata = HttpPoster.doHttpGet(request);
      // Turns each &quot; in the reply into a backslash followed by a quote before the JSON is
      // parsed.
      returndata = returndata.replace("&quot;", "\\\"");
      AppLogger.getLogger().i("获取云端化的返回值为"+returndata);
    } catch (UnsupportedEncodingException e1) {
      AppLogger.getLogger().i("获取云端化的返回值失败"+e1.getMessage());
    } 

    try {
      // The reply must be a JSON object whose "code" is the string "200" or "500". Any other code
      // returns false without writing anything, and a parse failure or missing code lands in the
      // catch and returns false.
      JSONObject object = JSON.parseObject(returndata);
      SharedPreferences.Editor e = sp.edit();
      if (object.get("code").equals("200")) {
        String email = (String) object.get("email");
        String transparent = (String) object.get("transparent");
        object.get("package_name");
        String threshhold = (String) object.get("threshhold");
        String badnet = (String) object.get("badnet");
        String netlimit = (String) object.get("netlimit");
        String monkey = (String) object.get("monkey");
        String tagflag = (String) object.get("tagflag");
        String remotetime = (String) object.get("remotetime");
        String logcatsetting = (String) object.get("logcatsetting");
        if (("").equals(logcatsetting) || logcatsetting == null
            || logcatsetting.equals("null")) {// 判断获取得到的logcat信息是否为空，如果为空则是没有云端化，此时根据root状态设定logcat
          if (RootCommands.isRoot()) {// 判断root状态，如果已经获取root，则开启logcat监控，获取得到的logcat信息存放到本地
            logcatsetting = "on";
            e.putString("logcatsetting", logcatsetting);
          } else {// 如果没有ROOT则关闭logcat信息
            logcatsetting = "off";
            e.putString("logcatsetting", logcatsetting);
          }
        } else {// 云端化存在logcat信息，直接获取对应的值
          e.putString("logcatsetting", logcatsetting);
        }
        // All fields go into one editor and are committed together, so the stored set changes only
        // after the whole reply has been read.
        e.putString("email", email);
        e.putString("username", username);
        e.putString("transparent", transparent);
        e.putString("threshhold", threshhold);
        e.putString("badnet", badnet);
        e.putString("netlimit", netlimit);
        e.putString("monkey", monkey);
        e.putString("tagflag", tagflag);
        e.putString("remotetime", remotetime);
        // commit writes synchronously, so the values are saved before true is returned.
        e.commit();
        return true;
      } else {
        // On "500" the stored fields are reset to defaults: blanks, tagflag with no brand prompt
        // shown yet (the JSON form PerfService and LogcatService read) and remotetime "720". The
        // logcat setting is kept if present, otherwise it is derived from root state.
        // username is not written.
        if (object.get("code").equals("500")) {
          // Here the previously stored logcat setting is checked, not one from the reply.
          String logcatSetting = sp.getString("logcatsetting", "");
          if (("").equals(logcatSetting) || logcatSetting == null
              || logcatSetting.equals("null")) {
            if (RootCommands.isRoot()) {
              logcatSetting = "on";
              e.putString("logcatsetting", logcatSetting);
            } else {
              logcatSetting = "off";
              e.putString("logcatsetting", logcatSetting);
            }
          } else {
            e.putString("logcatsetting", logcatSetting);
          }
          e.putString("email", "");
          e.putString("transparent", "");
          e.putString("threshhold", "");
          e.putString("badnet", "");
          e.putString("netlimit", "");
          e.putString("monkey", "");
          e.putString("tagflag", "{\"xiaomi\":0,\"meizu\":0,\"huawei\":0}");
          e.putString("remotetime", "720");
          e.commit();
          return true;
        } else {
          return false;
        }

      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }
  /**
   * @Title: updateConfigBytype
   * @Description: 更改相应的配置,上传服务器，保存到本地
   * @param key
   * @param value
   * @return boolean
   */
  public boolean updateConfigBytype(String key,String value){//更改相应的配置,上传服务器，保存到本地
    // Needs a username saved by getCloudSetting; with none stored, nothing is sent and false is
    // returned.
    String username = sp.getString("username", "");
    if (username!=null&&!"".equals(username)) {
      String request = null;
      try {
        // Example: username "a b", key "monkey" and value "on" give "a+b&key=monkey&value=on",
        // which is appended to the update URL.
        request=URLEncoder.encode(username, "utf-8")+"&key="+URLEncoder.encode(key, "utf-8")+"&value="+URLEncoder.encode(value, "utf-8");
      } catch (UnsupportedEncodingException e) {
        AppLogger.getLogger().i("上传配置云端化的url解析出错"+e.getMessage());
      }
      String url = UrlConfig.getupdataCloudConfigurl()+request;
      String returndata=null;
      try {
        returndata = HttpPoster.doHttpGet(url);
        AppLogger.getLogger().i("上传配置云端化的请求值为:"+request+"返回值为:"+returndata);
      } catch (Exception e1) {
        AppLogger.getLogger().i("上传配置云端化的服务器返回错误"+e1.getMessage());
        return false;
      }//服务器更新
      try {
        JSONObject object = JSON.parseObject(returndata);
        // The local value is written only after the server answers with code "200", so a rejected
        // or failed upload leaves the stored value untouched.
        if (object.get("code").equals("200")) {
          SharedPreferences.Editor e = sp.edit();
          e.putString(key, value);
          e.commit();
          return true;
        } else {
          return false;
        }
      } catch (Exception e) {
        AppLogger.getLogger().i("上传配置云端化的json串解析失败"+e.getMessage());
        return false;
      }//本地更新
    } else {
      return false;
    }
  }

  /**
   * Gets the push client id, or falls back to the current time in milliseconds when none is
   * available. It saves the id and device details locally, then reports them to the server, and
   * returns the id whatever the upload result.
   */
  public String submitClientid(String username) {
    TCMResult<String> result = XPushManager.getInstance().getClientId();
    String clientId = "false";
    if (result.isSuccess()) {
      clientId = result.getData();
    }
    // The first test is an identity check against the literal assigned above, so it is true when
    // the push call did not succeed and clientId was never replaced.
    if (clientId == "false" || ("").equals(clientId) || clientId == null) {
      clientId=System.currentTimeMillis()+"";
    }

    String osVersion = SystemUtils.getosVersion();
    String model = SystemUtils.getSystemMode();
    String brand = SystemUtils.getSystemBand();
    try {
      // isroot is appended as the text true or false, and String.valueOf turns a null OS version,
      // model or brand into "null".
      String json = "clientId=" + URLEncoder.encode(clientId, "utf-8") + "&username="
          + URLEncoder.encode(username, "utf-8") + "&osVersion="
          + URLEncoder.encode(String.valueOf(osVersion), "utf-8")
          + "&model=" + URLEncoder.encode(String.valueOf(model), "utf-8")
          + "&brand=" + URLEncoder.encode(String.valueOf(brand), "utf-8") + "&isroot="
          + RootCommands.isRoot();
      // Device details are committed before the request is sent, so they stay stored even when the
      // upload fails.
      SharedPreferences.Editor edittor = sp.edit();
      edittor.putString("clientId", clientId);
      edittor.putString("osVersion", osVersion);
      edittor.putString("model", model);
      edittor.putString("brand", brand);
      edittor.putBoolean("isroot", RootCommands.isRoot());
      edittor.commit();
      String url = UrlConfig.getupphonefoinfoUrl() + json;
      String returndata = HttpPoster.doHttpGet(url);
      AppLogger.getLogger().i("上传clientid的结果为"+returndata);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return clientId;
  }

}
