/*
 * Stand-in for the SPDY SDK (org.android.spdy, native code that can't be had): protocol versions
 * an agent speaks.
 */
package org.android.spdy;

public enum SpdyVersion {
    SPDY2, SPDY3
}
