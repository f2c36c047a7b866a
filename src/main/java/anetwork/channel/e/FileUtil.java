/*
 * Reads a whole file or input stream into a byte array, and writes a byte array out to a file.
 * Failures are logged and come back as a null array or false rather than being thrown. filetoByte
 * opens the file and hands the stream to streamToByte, then closes the stream itself afterwards.
 * byteToFile deletes any existing file before writing the new one.
 */
package anetwork.channel.e;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import mtopsdk.common.util.TBSdkLog;

/**
 * File操作类
 */
public class FileUtil {

    /**
     * 根据file获取byte 数组
     *
     * @param file 源文件
     */
    public static byte[] filetoByte(File file) {
        // Stays null when the file is null, does not exist, or cannot be read, so callers must
        // check for null rather than for an empty array.
        byte[] output = null;
        if (file != null && file.exists()) {
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(file);
                output = streamToByte(stream);
            } catch (Throwable t) {
                TBSdkLog.e("ANet.FileUtil", "FileInputStream error", t);
            } finally {
                // streamToByte leaves the stream it is given open, so this method is responsible
                // for closing it.
                if (stream != null)
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }
        return output;
    }

    /**
     * 根据输入流获取byte 数组
     *
     * @param is 输入流
     */
    public static byte[] streamToByte(InputStream is) {
        byte[] output = null;
        if (is != null) {
            ByteArrayOutputStream bos = null;
            try {
                bos = new ByteArrayOutputStream();
                // Reads in 2048-byte chunks until read returns -1; a 5000-byte stream takes three
                // reads of 2048, 2048 and 904 bytes.
                byte[] buffer = new byte[2048];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                // Set only after the whole stream has been read, so a failure partway through
                // returns null, not a partial array.
                output = bos.toByteArray();
            } catch (Throwable t) {
                TBSdkLog.e("ANet.FileUtil", "streamToByte error", t);
            } finally {
                try {
                    if (bos != null) {
                        bos.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        return output;
    }


    /**
     * 未实现，始终返回null
     *
     * @param url 地址
     */
    public static byte[] urlToByte(URL url) {
        return null;
    }

    /**
     * 根据byte 数组生成文件
     *
     * @param data 文件对应的数组
     * @param file 生成的文件
     */
    public static boolean byteToFile(byte[] data, File file) {
        boolean result = false;
        if (data != null && file != null && file != null) {
            if (file.exists()) {
                file.delete();
            }

            FileOutputStream stream = null;
            try {
                stream = new FileOutputStream(file);
                if (stream != null) {
                    stream.write(data);
                    stream.flush();
                }
                // True only when both the write and the flush completed; any exception leaves the
                // result false.
                result = true;
            } catch (Throwable t) {
                TBSdkLog.e("ANet.FileUtil", "write file error", t);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }
}
