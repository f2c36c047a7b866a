/*
 * Writes a gzip-compressed copy of one file to another, streaming it in 8192-byte chunks; a
 * missing source leaves the destination untouched, and errors are logged rather than thrown, so
 * callers cannot tell a failed copy from a good one.
 */
package com.alibaba.tcms.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {
    private static final String TAG = GzipUtil.class.getSimpleName();

    private static final int BUFFER = 8192;

    public static void compress(File src, File des) {
        if (src.exists()) {
            GZIPOutputStream gout = null;
            BufferedInputStream bin = null;
            try {
                gout = new GZIPOutputStream(new FileOutputStream(des));
                bin = new BufferedInputStream(new FileInputStream(src));

                int count = 0;
                byte data[] = new byte[BUFFER];
                // read returns -1 at end of file; only the count actually read is written, so a
                // short last chunk adds no padding.
                while ((count = bin.read(data, 0, BUFFER)) != -1) {
                    gout.write(data, 0, count);
                }
            } catch (Exception e) {
                PushLog.e(TAG, e);
            } finally {
                if (null != bin) {
                    try {
                        bin.close();
                    } catch (IOException e) {
                    }
                }
                // Closing the gzip stream writes its trailer; without this close the destination
                // would hold a truncated archive.
                if (null != gout) {
                    try {
                        gout.close();
                    } catch (IOException e) {
                        PushLog.e(TAG, e);
                    }
                }
            }
        }
    }
}
