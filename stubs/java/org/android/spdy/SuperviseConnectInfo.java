/*
 * Stand-in for the SPDY SDK (org.android.spdy, native code that can't be had): what was measured
 * while a session connected.
 */
package org.android.spdy;

public class SuperviseConnectInfo {
    /** Milliseconds the connect took. */
    public int connectTime;
}
