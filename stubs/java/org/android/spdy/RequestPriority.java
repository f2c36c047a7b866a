/*
 * Stand-in for the SPDY SDK (org.android.spdy, native code that can't be had): request priorities;
 * the stand-in sends every stream at once.
 */
package org.android.spdy;

public enum RequestPriority {
    DEFAULT_PRIORITY
}
