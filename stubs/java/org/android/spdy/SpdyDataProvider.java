/*
 * Stand-in for the SPDY SDK (org.android.spdy, native code that can't be had): the body sent with
 * a request.
 */
package org.android.spdy;

public class SpdyDataProvider {
    final byte[] data;

    public SpdyDataProvider(byte[] data) {
        this.data = data;
    }
}
