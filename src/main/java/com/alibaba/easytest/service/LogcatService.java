/*
 * Runs in the background to collect logcat output for a target process and send it off roughly
 * every five seconds. onCreate may open vendor-specific notice activities, chosen from the saved
 * "tagflag" string. Each start command reads pid, jobid and packageName from the intent and starts
 * a single worker HandlerThread. It then (re)schedules logcatTask on that thread. Each logcatTask
 * run calls getlogcat, which builds the payload into the shared datavalue field and queues
 * uploadTask on the same thread. The upload therefore always reads the value just written, never a
 * half-built one.
 */
package com.alibaba.easytest.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.Util.AppLogger;
import com.alibaba.easytest.Util.LogcatManager;
import com.alibaba.easytest.device.NetworkUtil2;
import com.alibaba.easytest.device.SystemUtils;
import com.alibaba.easytest.http.SocketClient;
import com.alibaba.easytest.perfcontrol.HuaweinotifyActivity;
import com.alibaba.easytest.perfcontrol.MeizunotifyActivity;
import com.alibaba.easytest.perfcontrol.MuinotifyActivity;
import com.taobao.statistic.TBS;

import java.io.IOException;
import java.net.UnknownHostException;

@SuppressLint({ "NewApi", "HandlerLeak" })
public class LogcatService extends Service {

    public static final String ACTION_INTENT_TEST = "com.alibaba.easytest.service";

    public static final String Marker = "perfGet";

    public LoginApplication pf;

    public String pid;

    public String jobid;

    public String packageName;

    private Context context;

    private SharedPreferences sharedPrefs;
    public Intent intent = new Intent(ACTION_INTENT_TEST);

    // A Thread can be started only once, so onStartCommand starts it only while it is still NEW,
    // and onDestroy quits it.
    private HandlerThread dbThread = new HandlerThread("uploadDB");

    private Handler workerHandler;

    // Written by getlogcat and read by uploadTask; both run on the dbThread looper, so they never
    // run at the same time.
    public String datavalue;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        context = this.getApplicationContext();
        TBS.Page.create(this.getClass().getName(), "日志收集后台服务");
        TBS.Page.enter(this.getClass().getName());
        pf = (LoginApplication) this.getApplicationContext();
        // The preferences file is named after the current username, so "tagflag" and
        // "logcatsetting" are stored per user.
        sharedPrefs = context.getSharedPreferences(
                LoginApplication.username, Context.MODE_PRIVATE);
        pf.pfcontext = context;
        // 初始化各类弹框
        String tagflag = sharedPrefs.getString("tagflag", "{\"xiaomi\":0,\"meizu\":0,\"huawei\":0}");
        Intent tag;
        // Plain substring checks: a vendor's notice opens only while its counter reads 0. With the
        // default string, the first run on a matching device opens it. NEW_TASK is needed because
        // the start comes from a Service context.
        if (SystemUtils.isHUAWEI() && tagflag.contains("\"huawei\":0")) {
            tag = new Intent(this, HuaweinotifyActivity.class);
            tag.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(tag);
        }
        if (SystemUtils.isMEIZU() && tagflag.contains("\"meizu\":0")) {
            tag = new Intent(this, MeizunotifyActivity.class);
            tag.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(tag);
        }
        if (SystemUtils.isMUI() && tagflag.contains("\"xiaomi\":0")) {
            tag = new Intent(this, MuinotifyActivity.class);
            tag.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(tag);
        }
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.getLogger().i("进入到日志收集service");
        // With a null intent there are no extras to read, so nothing is scheduled.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // A missing "pid" extra yields 0, giving "0". getExtras() must be non-null here.
        pid = String.valueOf(intent.getExtras().getInt("pid"));
        this.jobid = intent.getStringExtra("jobid");
        this.packageName = intent.getStringExtra("packageName");

        AppLogger.getLogger().i(
                "logcatservice onstartCommand values:" + pid + "@@" + jobid
                        + "@@" + packageName);
        if (dbThread.getState() == Thread.State.NEW) {
            dbThread.start();
            // getLooper() waits until the started thread has its looper, so the handler can be
            // built right after start().
            workerHandler = new Handler(dbThread.getLooper());
        }
        // Removing first keeps one pending chain, so repeated start commands don't stack parallel
        // 5 s loops.
        workerHandler.removeCallbacks(logcatTask);
        workerHandler.postDelayed(logcatTask, 5000);// 延时语句
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // 进行取消相应动作
        AppLogger.getLogger().i("日志收集service被停掉了");
        if(dbThread != null){
            dbThread.quit();
        }
        if(null != workerHandler){
            workerHandler.removeCallbacks(uploadTask);
            workerHandler.removeCallbacks(logcatTask);
        }
        super.onDestroy();
    }

    private Runnable logcatTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the worker thread. The next run is queued 5000 ms after this one ends, so the
            // period is 5 s plus collection time.
            getlogcat(pid, packageName, jobid); // 每间隔5秒自动获取一次
            workerHandler.postDelayed(this, 5000);
        }
    };

    private Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Without Wi-Fi, or when flagNet is not 0, this round's payload is not sent and is
                // replaced by the next run.
                if (NetworkUtil2.isWifiConnected(context) && LoginApplication.flagNet == 0) {
                    try {
                        SocketClient socketClient = new SocketClient();
                        //上报日志
                        if (socketClient != null) {
                            socketClient.dotcppost(datavalue);
                        }
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    // The caller passes packageName as imei. Example: jobid "42" with logging off gives
    // {"Count":"jobid=42","jobid":42,"logstr":""}.
    public String getlogcat(String pid, String imei, String jobid) {
        String logstr = "";
        String logset = sharedPrefs.getString("logcatsetting", "off");
        String value = "";
        String gath = "";
        // On Meizu devices, or when "logcatsetting" is not "on", logstr stays empty but a payload
        // is still built and queued.
        if (!SystemUtils.isMEIZU()) { // 兼容魅族手机d日志
            if (logset.equals("on")) {
                gath = LogcatManager.getInstance().runRootCommandforlogcat(value,
                        pid + "", imei, context.getPackageName());
                // Double quotes become single quotes so the text can't close the quoted "logstr"
                // value early.
                logstr = gath.replace("+", " ").replace("\"", "'");
            }
        }

        datavalue = "{\"Count\":\"jobid=" + jobid + "\",\"jobid\":" + jobid + ",\"logstr\":" + "\"" + logstr + "\"" + "}";
        // Queued on the same looper, so the upload runs after this logcatTask run and before the
        // next one, which waits 5 s.
        workerHandler.post(uploadTask);
        return datavalue;
    }
}
