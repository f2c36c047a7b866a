/*
 * Stand-in for the SPDY SDK (org.android.spdy, native code that can't be had): the kind of mobile
 * network a session is tuned for.
 */
package org.android.spdy;

public enum SpdySessionKind {
    NONE_SESSION, TWO_G_SESSION, THREE_G_SESSION
}
