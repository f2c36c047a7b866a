/*
 * Stand-in for the SPDY SDK (org.android.spdy, native code that can't be had): one open stream of
 * a session and its callback.
 */
package org.android.spdy;

public class SpdyStreamContext {
    public Spdycb callBack;
}
