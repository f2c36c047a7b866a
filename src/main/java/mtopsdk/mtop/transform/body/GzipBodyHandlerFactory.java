/*
 * Wraps a request body in a body handler, gzip-compressing it when it reaches a size threshold and
 * a header map is supplied. When it compresses, it writes content-length and content-encoding
 * entries into the caller's header map, so those headers must be sent with the returned body. If
 * compression returns null, the original bytes are sent and the headers are left untouched.
 */
package mtopsdk.mtop.transform.body;

import anetwork.channel.IBodyHandler;

import java.util.Map;

import mtopsdk.common.util.GzipUtil;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.body.ByteArrayBodyHandler;

/**
 * Mtop post body gzip handler factory 如果了支持gzip，会往headers塞值
 */
public class GzipBodyHandlerFactory extends BodyHandlerFactory {

    private int gzipThreshold = 0;
    private Map<String, String> headers = null;
    private byte[] bodyData = null;

    public GzipBodyHandlerFactory(byte[] bodyData, int gzipThreshold, Map<String, String> headers) {
        this.bodyData = bodyData;
        this.gzipThreshold = gzipThreshold;
        this.headers = headers;
    }

    @Override
    public IBodyHandler createBodyHandler() {
        IBodyHandler bodyHandler = null;
        // A null or empty body yields no handler at all, so callers must accept null.
        if (bodyData == null || bodyData.length == 0) {
            return null;
        } else {
            ByteArrayBodyHandler entity = null;
            int bodyLength = bodyData.length;
            // Compression is skipped for a non-positive threshold, for a missing header map or for
            // a body below the threshold; e.g. with threshold 1024 a 900-byte body is sent as is,
            // while a 1024-byte body is compressed.
            if (gzipThreshold <= 0 || headers == null || bodyLength < gzipThreshold) {
                entity = new ByteArrayBodyHandler(bodyData);
            } else {
                final byte[] gzip = GzipUtil.gzip(bodyData);
                if (gzip != null) {
                    // The length written is the compressed size, not the original size.
                    headers.put("content-length", String.valueOf(gzip.length));
                    headers.put("content-encoding", "gzip");
                    entity = new ByteArrayBodyHandler(gzip);
                    if (TBSdkLog.isPrintLog()) {
                        TBSdkLog.d("mtopsdk.MtopGzipBodyHandlerFactory", "[createBodyHandler]bodydata length="
                                + bodyLength + ";gziped bodylength=" + gzip.length);
                    }
                } else {
                    entity = new ByteArrayBodyHandler(bodyData);
                    if (TBSdkLog.isPrintLog()) {
                        TBSdkLog.d("mtopsdk.MtopGzipBodyHandlerFactory", "[createBodyHandler] gzip bodydata failed. ");
                    }
                }
            }
            bodyHandler = entity;
        }
        return bodyHandler;
    }

}
