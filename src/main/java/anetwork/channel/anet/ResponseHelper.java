/*
 * Stateless helpers that read a response header map: gzip detection, body length, status code,
 * gzip decompression and the redirect target. Each header is looked up by the exact key string
 * shown, and values that are missing or cannot be parsed fall back to defaults instead of
 * throwing.
 */
package anetwork.channel.anet;

import anetwork.channel.entity.RequestEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import mtopsdk.common.util.TBSdkLog;

public class ResponseHelper {

    private static final String NETWORK_MODULE = "ANet.ResponseHelper";


    /**
     * True only when the first content-encoding value equals GZIP, ignoring case. The header is
     * then removed from the caller's map, so a second call on the same map returns false.
     */
    public static boolean parseContentEncoding(Map<String, List<String>> headers) {
        boolean isContentEncodingGzip = false;
        if (headers != null) {

            List<String> gzipValues = headers.get("content-encoding");
            if (gzipValues != null
                    && "GZIP".equalsIgnoreCase(gzipValues.get(0))) {
                   isContentEncodingGzip = true;
                   headers.remove("content-encoding");
            }
        }
        return isContentEncodingGzip;
    }

    /**
     * Precedence is m-bin-length, then mres-length, then content-length. Example: content-length
     * 100 and mres-length 80 with no m-bin-length give 80; if none of them parses, the result is
     * 0.
     */
    public static int parseBodyLength(Map<String, List<String>> headers) {
        int contentLength = 0;
        int mresLeng = -1;
        int binLength = -1;

        try {
            contentLength = Integer.valueOf(headers.get("content-length").get(0));
        } catch (Exception e) {
            TBSdkLog.d(NETWORK_MODULE, "content-length prase exception");
        }
        try {
            mresLeng = Integer.valueOf(headers.get("mres-length").get(0));
        } catch (Exception e) {
            TBSdkLog.d(NETWORK_MODULE, "mres-length prase exception");
        }
        try {
            binLength = Integer.valueOf(headers.get("m-bin-length").get(0));
        } catch (Exception e) {
            TBSdkLog.d(NETWORK_MODULE, "m-bin-length prase exception");
        }

        int bodyLength = -1;

        // A header that holds exactly -1 cannot be told apart from an absent one and falls through
        // to the next header.
        if (binLength != -1) {
            bodyLength = binLength;
        } else {
            if (mresLeng != -1) {
                bodyLength = mresLeng;
            } else {
                bodyLength = contentLength;
            }
        }
        return bodyLength;
    }

    public static int parseStatusCode(Map<String, List<String>> headers) {
        int statusCode = -1;
        if (headers != null) {
            try {
                // Reads the ":status" header; for example "200" gives 200. A null map, a missing
                // header or a non-numeric value gives -1.
                statusCode = Integer.valueOf(headers.get(":status").get(0));
            }catch (Exception e){
                TBSdkLog.i(NETWORK_MODULE, "status code prase exception");
            }
        }

        return statusCode;
    }

    /**
     * Decompresses in 1024-byte reads until end of stream. Any error returns null, the same as
     * null input; the streams are closed in reverse order of opening.
     */
    public static byte[] unGZip(byte[] compressData) {
        byte[] decompressData = null;
        if (compressData != null) {
            ByteArrayInputStream in = null;
            GZIPInputStream gzIn = null;
            ByteArrayOutputStream out = null;
            try {
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];

                in = new ByteArrayInputStream(compressData);
                gzIn = new GZIPInputStream(in);
                out = new ByteArrayOutputStream();

                int n = -1;
                while ((n = gzIn.read(buffer, 0, buffer.length)) != -1) {
                    out.write(buffer, 0, n);
                }
                out.flush();
                decompressData = out.toByteArray();
            } catch (IOException e) {
                TBSdkLog.w(NETWORK_MODULE,"unzip error.", e);
            } catch (Exception e) {
                TBSdkLog.w(NETWORK_MODULE,"unzip error.", e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        TBSdkLog.w(NETWORK_MODULE,"close stream error.", e);
                    }
                }
                if (gzIn != null) {
                    try {
                        gzIn.close();
                    } catch (IOException e) {
                        TBSdkLog.w(NETWORK_MODULE,"close stream error.", e);
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        TBSdkLog.w(NETWORK_MODULE,"close stream error.", e);
                    }
                }
            }
        }
        return decompressData;
    }


	public static URL tryGetRedirectLocation(RequestEntity request, int statusCode,
             Map<String, List<String>> headers){
		if(request == null || !request.isNeedRedirect()){
			return null;
		}

		// Example: 301, 302 and 307 redirect, while 200, 304 and 400 give null.
		boolean shouldRedirect = statusCode >= 300
                && statusCode < 400 && statusCode != 304;

		if(shouldRedirect){
			// The lookup uses the exact key "Location".
			List<String> locationheader = headers.get("Location");

			if (locationheader != null && locationheader.size() > 0) {
			    String location = locationheader.get(0);
			    if (location == null) {
				return null;
			    }
			    if (location.startsWith("http://")
				    || location.startsWith("https://")) {
				try {
				    return new URL(location);
				} catch (MalformedURLException e) {
				    e.printStackTrace();
				    return null;
				}
			    } else {
				try {
				    return new URL(request.getOrigUrl(), location);
				} catch (MalformedURLException e) {
				    e.printStackTrace();
				}
			    }

			}
		}
		return null;
	}

}
