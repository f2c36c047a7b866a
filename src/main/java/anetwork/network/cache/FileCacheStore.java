/*
 * Stores byte arrays on disk by key, one file per key in a single folder. Each file name is the
 * key URL-encoded as UTF-8. Writes go to a temporary file that is then renamed into place, and
 * listing skips temporaries. Every public method is synchronized on the store, so calls on one
 * instance do not interleave.
 */
package anetwork.network.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import mtopsdk.common.util.TBSdkLog;

/**
 * Keeps byte arrays by key, one file each in a folder.
 */
public class FileCacheStore {
    private static final String TAG = "ANet.FileCacheStore";
    private final File dir;

    /**
     * @param rootDir the folder; blank means the app's files folder
     */
    public FileCacheStore(Context context, String rootDir) {
        this.dir = rootDir != null && rootDir.trim().length() > 0 ? new File(rootDir) : context.getFilesDir();
    }

    /**
     * Every key held.
     */
    public synchronized String[] getAllKey() {
        File[] files = dir.listFiles();
        List<String> keys = new ArrayList<String>();
        if (files != null) {
            for (File f : files) {
                // ".tmp~" marks an unfinished write (an encoded key never holds '~')
                if (f.isFile() && !f.getName().endsWith(".tmp~")) {
                    keys.add(decode(f.getName()));
                }
            }
        }
        return keys.toArray(new String[keys.size()]);
    }

    public synchronized boolean put(String key, byte[] data) {
        // The folder is created on the first write. If that fails, or the key or data is null,
        // nothing is written.
        if (key == null || data == null || (!dir.isDirectory() && !dir.mkdirs())) {
            return false;
        }
        File tmp = new File(dir, encode(key) + ".tmp~");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
        } catch (IOException e) {
            TBSdkLog.w(TAG, "put " + key + " failed", e);
            tmp.delete();
            return false;
        }
        File file = new File(dir, encode(key));
        // The old file is deleted first because renameTo need not replace an existing file.
        // Between the delete and the rename, the key is briefly absent.
        file.delete();
        // A false result means the data stays only in the temporary file, which getAllKey skips.
        return tmp.renameTo(file);
    }

    /**
     * The bytes kept under key, or null.
     */
    public synchronized byte[] get(String key) {
        if (key == null) {
            return null;
        }
        File file = new File(dir, encode(key));
        if (!file.isFile()) {
            return null;
        }
        // The buffer is sized from the file length. A stream that ends early stops the loop and
        // leaves the rest of the buffer as zero bytes.
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
            return data;
        } catch (IOException e) {
            TBSdkLog.w(TAG, "get " + key + " failed", e);
            return null;
        }
    }

    public synchronized void remove(String key) {
        if (key != null) {
            new File(dir, encode(key)).delete();
        }
    }

    private static String encode(String key) {
        try {
            // For example, the key a/b c becomes a%2Fb+c, a name with no path separator.
            return URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String name) {
        try {
            return URLDecoder.decode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
