/*
 * Stand-in for the SPDY SDK (org.android.spdy, native code that can't be had): the per-stream
 * measurements handed over when a stream closes (the stand-in measures none).
 */
package org.android.spdy;

public class SuperviseData {
}
