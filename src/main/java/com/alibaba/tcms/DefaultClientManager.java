/*
 * Turns a push payload into a remote log command and carries it out. onPushData reads the outer
 * JSON, convert2NtfVO parses the nested command into an NtfCommandVO, and processNtfCommand
 * records a tracking event and then acts on the code. Depending on the code it zips and uploads
 * click-log archives, or changes PushLog's level and either runs logcat or uploads track logs. The
 * single instance is built when the class loads, and init must supply a Context before a code 3,
 * param 0 command arrives, since that path hands the stored context to PushLog.runLogcat.
 */
package com.alibaba.tcms;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.tcms.track.EventTrackManager;
import com.alibaba.tcms.track.operator.LogClickedOperator;
import com.alibaba.tcms.track.operator.LogTrackOperator;
import com.alibaba.tcms.utils.PushLog;

import java.io.File;
import java.io.FileFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultClientManager {

    private final static String TAG = DefaultClientManager.class.getSimpleName();

    /**
     * Keys inside the "command" object; the options field is read from the key "option".
     */
    private static final String NTF_CMD = "command";
    private static final String NTF_CODE = "code";
    private static final String NTF_PARAM = "param";
    private static final String NTF_OPTIONS = "option";

    private static DefaultClientManager instance = new DefaultClientManager();

    private Context context;

    public static DefaultClientManager getInstance() {
        return instance;
    }

    /**
     * Stores the context that only the logcat branch of processNtfCommand uses; it stays null
     * until this is called.
     */
    public void init(Context context) {
        this.context = context;
    }

    /**
     * "type" is required and must be an int, or getInt throws and the message is dropped after
     * logging; "data" is optional. For example,
     * {"type":0,"data":"{\"command\":\"{\\\"code\\\":2}\"}"} reaches processNtfCommand with code
     * 2.
     */
    public void onPushData(long msgId, String title, String content) {
        String commandJsonStr = null;
        int type = -1;
        try {
            JSONObject contentJson = new JSONObject(content);
            type = contentJson.getInt("type");
            if (contentJson.has("data")) {
                commandJsonStr = contentJson.getString("data");
            }
        } catch (JSONException e) {
            PushLog.e(TAG, e);
            return;
        }
        // Any type other than 0, or a missing or empty "data", is ignored without a log entry.
        if (!TextUtils.isEmpty(commandJsonStr) && (type == 0)) {
            NtfCommandVO commandVO = convert2NtfVO(commandJsonStr);
            if (commandVO != null) {
                processNtfCommand(commandVO);
            }
        }
    }

    /**
     * The "command" value is itself JSON text and is parsed a second time here. The method returns
     * null on either parse error or when "command" is missing or empty. Absent "code" or "param"
     * fields stay 0 and an absent "option" stays null.
     */
    public NtfCommandVO convert2NtfVO(String commandContent) {
        String optionStr = null;
        try {
            JSONObject dataJson = new JSONObject(commandContent);
            if (dataJson.has(NTF_CMD)) {
                optionStr = dataJson.getString(NTF_CMD);
            }
        } catch (JSONException e) {
            PushLog.e(TAG, e);
            return null;
        }
        if (!TextUtils.isEmpty(optionStr)) {
            NtfCommandVO vo = new NtfCommandVO();
            try {
                JSONObject optionJson = new JSONObject(optionStr);
                if (optionJson.has(NTF_CODE)) {
                    vo.code = optionJson.getInt(NTF_CODE);
                }
                if (optionJson.has(NTF_PARAM)) {
                    vo.param = optionJson.getInt(NTF_PARAM);
                }
                if (optionJson.has(NTF_OPTIONS)) {
                    vo.options = optionJson.getString(NTF_OPTIONS);
                }
            } catch (JSONException e) {
                PushLog.e(TAG, e);
                return null;
            }
            return vo;
        }
        return null;
    }

    /**
     * Only code chooses the action, and param matters only for code 3. For example, code 3 with
     * param 0 means debug level plus logcat, while code 3 with param 7 means level 255 plus a
     * track-log upload.
     */
    private void processNtfCommand(NtfCommandVO commandVO) {
        PushLog.d(TAG, "begin pull log with type:" + commandVO.code);
        int type = commandVO.code;
        int localType = commandVO.param;
        // Logged as event "20" for every command before dispatch, unknown codes included. A null
        // options string is concatenated as the text "null".
        EventTrackManager.getEventTrack().commitEvent("20", null, "" + type, "" + localType, ""
                + commandVO.options, null, true, null);
        // Codes outside 1 to 3 end here with only the tracking event recorded.
        if (type == 1) {
            File zipFile = LogClickedOperator.getInstance().getLogFileDir();
            // Zipping comes first so the listing below sees the archive just made for code 1.
            LogClickedOperator.getInstance().zipFile(zipFile, 1, true);
            File[] fileList = zipFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    boolean result = false;
                    String fileName = file.getName();
                    // Keeps only code 1 archives: "1_a.gz" passes, while "2_a.gz" and "1_a.log"
                    // are skipped.
                    if (fileName.startsWith("1") && fileName.endsWith(".gz")) {
                        result = true;
                    }
                    return result;
                }
            });
            LogClickedOperator.getInstance().uploadFile(fileList);
        } else if (type == 2) {
            File zipFile = LogClickedOperator.getInstance().getLogFileDir();
            LogClickedOperator.getInstance().zipFile(zipFile, 2, true);
            File[] fileList = zipFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    boolean result = false;
                    String fileName = file.getName();
                    // Same filter as the code 1 branch, but with prefix "2", so each code uploads
                    // only its own archives.
                    if (fileName.startsWith("2") && fileName.endsWith(".gz")) {
                        result = true;
                    }
                    return result;
                }
            });
            LogClickedOperator.getInstance().uploadFile(fileList);
        } else if (type == 3) {
            if (localType == 0) {
                PushLog.initLogLevel(Log.DEBUG);
                PushLog.runLogcat(context);
            } else {
                // The track-log path passes false as the last zip argument, where the click-log
                // paths pass true. It then uploads without a file list, leaving the choice of
                // files to LogTrackOperator.
                PushLog.initLogLevel(255);
                File zipFile = LogTrackOperator.getInstance().getLogFileDir();
                LogTrackOperator.getInstance().zipFile(zipFile, 3, false);
                LogTrackOperator.getInstance().uploadFile();
            }
        }
    }
}
