package mtopsdk.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip compression of request bodies.
 */
public class GzipUtil {

    /**
     * The data gzipped, or null when data is null or compression fails.
     */
    public static byte[] gzip(byte[] data) {
        if (data == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(data);
            gzip.close();
        } catch (IOException e) {
            TBSdkLog.e("mtopsdk.GzipUtil", "gzip failed", e);
            return null;
        }
        return out.toByteArray();
    }
}
