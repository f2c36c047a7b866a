/*
 * Reads and writes small text files in a private app directory for each group. The directory for
 * each group name is created through Context.getDir, and its absolute path is cached in a static
 * map shared by all calls. init can fill the cache at startup, and read and write fill it on first
 * use. Contents are stored as UTF-8. write refuses empty or over-long content and replaces the
 * whole file, and read returns null when the path or the file is unavailable. I/O failures are
 * logged instead of thrown.
 */
package com.taobao.wswitch.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.util.EncodingUtils;

import mtopsdk.common.util.StringUtils;

/**
 * 文件存储，将内容存入文件
 * 
 */
public class ConfigFileCache {
    /** path And GroupName */
    private static Map<String, String> pathCache = new ConcurrentHashMap<String, String>();

    /**
     * 文件路径
     */
    private static String resolvePath(Context context, String groupName, String fileName) {
        // The unsynchronized lookup runs first, and only a missing entry takes the synchronized
        // initDir. A null context or an empty group name leaves the entry unset, so the result is
        // null.
        if (StringUtils.isEmpty(pathCache.get(groupName))) {
            initDir(context, groupName);
        }
        String dir = pathCache.get(groupName);
        // A directory D and a file name F give D/F.
        String filePath = StringUtils.isEmpty(dir) ? null : dir + "/" + fileName;
        return filePath;
    }

    /**
     * 初始化文件路径
     */
    private static synchronized void initDir(Context context, String groupName) {
        if (context != null && !StringUtils.isEmpty(groupName)) {
            // The "wswitch3_" prefix plus the group name keeps each group in its own private
            // directory.
            File dir = context.getDir("wswitch3_" + groupName, Context.MODE_PRIVATE);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Repeated calls for the same group store the same path again.
            pathCache.put(groupName, dir.getAbsolutePath());
        }
    }

    /**
     * init 在sdk初始化是用来初始化变量
     */
    public synchronized static void init(Context context, String groupName) {
        if (context != null && !StringUtils.isEmpty(groupName)) {
            initDir(context, groupName);
        }
    }

    /**
     * 容器是否准备好,是磁盘界面可以存取数据
     */
    private static boolean isPathReady(Context context, String groupName) {
        // Returns true when the cache holds a path or initDir can create one. A null context or an
        // empty group name also returns true; write checks those inputs before it gets here.
        boolean isPathIsExist = false;
        // 判断是否存在容错
        if (context != null && !StringUtils.isEmpty(groupName)) {
            if (!StringUtils.isEmpty(pathCache.get(groupName))) {
                isPathIsExist = true;
            } else {
                initDir(context, groupName);
                if (!StringUtils.isEmpty(pathCache.get(groupName))) {
                    isPathIsExist = true;
                }
            }
        } else {
            isPathIsExist = true;
        }

        return isPathIsExist;
    }

    /**
     * 读取文件
     */
    public static String read(Context context, String groupName, String fileName) {
        String ret = null;
        FileInputStream fis = null;
        try {
            String filePath = resolvePath(context, groupName, fileName);
            // An empty path means the group directory could not be set up; a missing file is
            // logged separately below, as a warning.
            if (StringUtils.isEmpty(filePath)) {
                ConfigLogger.Loge("ConfigContainer", "there is no available path for:" + filePath + ";read");
                return null;
            }
            try {
                // 打开一个文件读取器
                fis = new FileInputStream(filePath);
            } catch (Exception e) {
                ConfigLogger.Logw("ConfigContainer", "file not exist,fileName:" + filePath);
                return null;
            }
            // 读文件
            byte[] data = new byte[fis.available()];
            // The buffer is sized by available() and filled by a single read, then decoded as
            // UTF-8.
            fis.read(data);
            ret = EncodingUtils.getString(data, "UTF-8");
        } catch (Exception e) {
            ConfigLogger.Loge("ConfigContainer", e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        // 返回文本信息
        return ret;
    }

    /**
     * 写入文件
     */
    public synchronized static void write(Context context, String groupName, String fileName, String content) {
        // Empty content is never written, so this method never truncates an existing file to zero
        // bytes.
        if (context == null || StringUtils.isEmpty(groupName) || StringUtils.isEmpty(fileName)
                || StringUtils.isEmpty(content)) {
            // 参数为空
            return;
        }
        // 增加容错
        if (content.length() > 20480) {
            // Content over 20480 characters is dropped silently, the same limit CdnResourceUtil
            // applies to downloaded bodies.
            return;
        }
        // 检测path是否存在
        if (!isPathReady(context, groupName)) {
            // 异常情况
            return;
        }

        FileOutputStream fos = null;
        try {
            // FileOutputStream without append replaces any earlier contents of the file.
            String filePath = resolvePath(context, groupName, fileName);
            if (StringUtils.isEmpty(filePath)) {
                ConfigLogger.Logw("ConfigContainer", "there is no available path for :" + filePath + ";write");
                return;
            }
            // 获取这个名字的文件的输出流
            fos = new FileOutputStream(filePath);
            // 写入文件内容，content是String格式的
            fos.write(content.getBytes("UTF-8"));
            fos.flush();
        } catch (Exception e) {
            ConfigLogger.Loge("ConfigContainer", e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
