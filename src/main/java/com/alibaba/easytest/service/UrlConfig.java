/*
 * Builds server addresses from one switch: when flag is true most getters join the online domain
 * to a fixed path, and otherwise the staging domain. flag is a mutable static read on each call,
 * so changing it affects all URLs built afterwards but not strings that callers already hold. Many
 * getters end in "?" or "=" so callers can append the query value directly. The help, task, plot
 * and logcat-view pages use the Web domains, and most other getters use the client domains. The
 * class also holds the socket hosts and port, a session length and the broadcast action strings.
 */
package com.alibaba.easytest.service;

public class UrlConfig {
	/**
	 * flag: true表示线上地址 ，false表示日常测试地址
	 */
	public static boolean flag = false;

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
	 */
	public static final long sessiontime = 24 * 60 * 60 * 1000;

	/**
	 * web端url地址
	 */
	public static final String WebOnlineDomain = "http://portal.example";
	public static final String WebDailyDomain = "http://portal-staging.example:7001";

	/**
	 * webview加载用户操作手册
	 */
	public static String gethelpUrl() {
		// The ternary binds after both concatenations, so each branch yields a complete URL; with
		// flag false this is WebDailyDomain followed by "/h5.index.htm".
		return flag ? WebOnlineDomain + "/h5.index.htm" : WebDailyDomain + "/h5.index.htm";
	}

	/**
	 * 主服务器地址
	 */
	public static final String clientOnlineDomain = "http://api.example";
	public static final String clientDailyDomain = "http://api-staging.example";

	/**
	 * Ends in a slash so callers can append an endpoint name; getremoteUrl below returns the same
	 * string.
	 */
	public static String getmainserverUrl() {
		return flag ? clientOnlineDomain + "/perfwebapp/" : clientDailyDomain
				+ "/perfwebapp/";
	}

	public static String getremoteUrl() {
		return flag ? clientOnlineDomain + "/perfwebapp/" : clientDailyDomain
				+ "/perfwebapp/";
	}

	// 广播Action
	public static final String floatingViewRemoveFlag = "com.alibaba.easytest.removeViews";
	/**
	 * Intent action strings kept in one place so that senders and receivers match exactly.
	 */
	public static final String monkeymarker = "com.alibaba.easytest.monkey.start";
	public static final String killMonkeyFlag = "com.alibaba.easytest.monkey.kill";
	public static final String ScreenShotFlag = "com.alibaba.easytest.sreenshot";
	public static final String MonkeyFlag = "com.alibaba.easytest.monkey";
	public static final String TcpdumpDialog = "com.alibaba.easytest.Tcpdump";

	/**
	 * 上传数据
	 */
	public static String getserveUrl() {
		// The trailing "?" lets the caller append query parameters without adding a separator; the
		// block and pcap upload getters below follow the same pattern.
		return flag ? clientOnlineDomain + "/perfwebapp/UploadData.do?"
				: clientDailyDomain + "/perfwebapp/UploadData.do?";
	}

	/**
	 * 上传卡顿数据
	 */
	public static String getserveUrlport() {
		return flag ? clientOnlineDomain + "/perfwebapp/UploadBlock.do?"
				: clientDailyDomain + "/perfwebapp/UploadBlock.do?";
	}

	/**
	 * 上传tcpdump pcap文件
	 */
	public static String gettcpdumppcapuploadurl() {
		return flag ? clientOnlineDomain + "/pcapanalysis/UploadPcapFile.do?"
				: clientDailyDomain + "/pcapanalysis/UploadPcapFile.do?";
	}
	
	/**
	 * 获取云配置信息
	 */
	public static String getCloudConfigurl() {
		// The user name is appended right after "username="; the update URL below ends the same
		// way.
		return flag ? clientOnlineDomain + "/common/getUserProfile.do?username=" 
				: clientDailyDomain + "/common/getUserProfile.do?username=";
	}

	/*
	 * 更新云配置
	 */
	public static String getupdataCloudConfigurl() {
		return flag ? clientOnlineDomain + "/common/UserProfileUpdate.do?username=" 
				: clientDailyDomain + "/common/UserProfileUpdate.do?username=";
	}

	/**
	 * 保存反馈
	 */
	public static String getfeedbackUrl() {
		return flag ? clientOnlineDomain + "/perfwebapp/addBugToKelude.do"
				: clientDailyDomain + "/perfwebapp/addBugToKelude.do";
	}

	/**
	 * kelude 获取tbug版本号接口
	 */
	public static String gettbugURL() {
		return flag ? "http://10.101.95.192:9080/app/api/app/tbugUpgrade.do?auth=auth"
				: "http://10.101.95.192:9080/app/api/app/tbugUpgrade.do?auth=auth";
	}

	/**
	 * apk升级 获取最新版本接口
	 */
	public static String getupgradeUrl() {
		// Ends in "version=", so a version string has to be appended before the request is usable.
		return flag ? clientOnlineDomain+"/perfwebapp/upgradeOpt.do?interfacename=upgradeapp&version="
				: clientDailyDomain+"/perfwebapp/upgradeOpt.do?interfacename=upgradeapp&version=";
	}

	/**
	 * Socket服务器地址
	 */
	private static String dailyHost = "api-staging.example";
	private static String easytestHost = "api.example";
	public static int TCP_PORT = 20006;

	/**
	 * Returns a bare host name with no scheme, meant to be paired with TCP_PORT (20006) for a
	 * socket rather than used in an HTTP URL.
	 */
	public static String getTCPIP() {
		return flag ? easytestHost : dailyHost;
	}

	/**
	 * 上传手机信息
	 */
	public static final String upphonefoinfoUrl = "/perfwebapp/getClientInfo.do?";

	/**
	 * Joins a domain with the shared path constant upphonefoinfoUrl, so one path string serves
	 * both domains.
	 */
	public static String getupphonefoinfoUrl() {
		return flag ? clientOnlineDomain+  upphonefoinfoUrl
				: clientDailyDomain + upphonefoinfoUrl;
	}

	/**
	 * 任务页面url
	 */
	public static String getstartEasyURL(String jobid) {
		// jobid comes last; for example, flag false and jobid J give WebDailyDomain +
		// "/perfwebapp/GetTaskView.do?jobid=J".
		return flag ? WebOnlineDomain+ "/perfwebapp/GetTaskView.do?jobid=" + jobid
				: WebDailyDomain + "/perfwebapp/GetTaskView.do?jobid=" + jobid;
	}

	/**
	 * 远程命令接口
	 */
	public static String getstartMonkeyURL() {
		return flag ? clientOnlineDomain+ "/perfwebapp/RemoteCammand.do?type=0&username="
				: clientDailyDomain + "/perfwebapp/RemoteCammand.do?type=0&username=";
	}

	/**
	 * 监控平台曲线图接口
	 */
	public static String getmonkeyUrl() {
		return flag ? WebOnlineDomain + "/perfwebapp/GetPlotView.do?jobid="
				: WebDailyDomain + "/perfwebapp/GetPlotView.do?jobid=";
	}

	/**
	 * 获取指定时间起的Logcat日志信息
	 */
	public static String getrecentthreemiulogUrl(String starttime, String jobid) {
		// Example: with flag false, starttime S and jobid J give WebDailyDomain +
		// "/perfwebapp/GetLogcatInfo.do?datetime=S&jobid=J"; LogcatFloatView passes a time one
		// minute before the send, formatted as yyyy-MM-dd HH:mm:ss.
		return flag ? WebOnlineDomain+ "/perfwebapp/GetLogcatInfo.do?datetime=" + starttime
				+ "&jobid=" + jobid
				: WebDailyDomain + "/perfwebapp/GetLogcatInfo.do?datetime=" + starttime
						+ "&jobid=" + jobid;
	}

	/**
	 * 检验邮箱是否有效url
	 */
	public static String getcheckEmail() {
		return flag ? 
				clientOnlineDomain+ "/perfwebapp/commonInterface.do?interfacename=getemail&toemail="
				:
				clientDailyDomain
						+ "/perfwebapp/commonInterface.do?interfacename=getemail&toemail=";
	}

	/**
	 * 发送旺旺消息url
	 */
	public static String getsendWWMsgURL() {
		return flag ? clientOnlineDomain+ "/perfwebapp/sendMsgItf.do" 
				: clientDailyDomain + "/perfwebapp/sendMsgItf.do";
	}

	public static String getremotesendWWMsgURL() {
		// The fixed query fields come first so that the recipient id can be appended after
		// "touid=" at the end.
		return flag ? clientOnlineDomain+ "/perfwebapp/sendMsgItf.do?interfaceName=sendWxTxt&touidsuffix=0&isonline=1&touid="
				: clientDailyDomain + "/perfwebapp/sendMsgItf.do?interfaceName=sendWxTxt&touidsuffix=0&isonline=1&touid=";
	}

	/**
	 * tcpdump 服务接口url
	 */
	public static String gettcpdumpserverUrl() {
		return flag ? clientOnlineDomain+ "/perfwebapp/commonInterface.do"
				: clientDailyDomain + "/perfwebapp/commonInterface.do";
	}

	/**
	 * apk安全测试上传页面url
	 */
	public static String getapkloadUrl() {
		return flag ? clientOnlineDomain + "/perfwebapp/MQCUploadApkForSecurityTest.do?"
				: clientDailyDomain+ "/perfwebapp/MQCUploadApkForSecurityTest.do?";
	}

	/**
	 * H5测试上传页面url
	 */
	public static String geth5Loadurl() {
		return flag ? clientOnlineDomain + "/perfwebapp/MQCUploadUrlForH5Test.do?"
				: clientDailyDomain+ "/perfwebapp/MQCUploadUrlForH5Test.do?";
	}

	/**
	 * 上传日志到服务器接口
	 */
	public static String getuploadLogcatToServerUrl() {
		// Like the other upload getters, it ends in "?" so the caller's query string follows
		// directly.
		return flag ? clientOnlineDomain + "/perfwebapp/CrashGetLog.do?"
				: clientDailyDomain+ "/perfwebapp/CrashGetLog.do?";
	}

}
