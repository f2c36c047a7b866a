/*
 * Stand-in for the SPDY SDK (org.android.spdy, native code that can't be had): how a stream ended.
 */
package org.android.spdy;

public enum SpdyStatusCode {
    SPDY_OK,
    SPDY_STREAM_REQUESTCANCELLED,
    SPDY_INTERNAL_ERROR,
    SPDY_FLOW_CONTROL_ERROR,
    SPDY_CANCEL,
    SPDY_FRAME_TOO_LARGE,
    SPDY_STREAM_IN_USE,
    SPDY_INVALID_STREAM,
    SPDY_STREAM_ALREADY_CLOSED,
    SPDY_REFUSED_STREAM,
    SPDY_STREAM_TIMEOUT
}
