/*
 * Installs itself as the process's default uncaught-exception handler and keeps whatever handler
 * was there. Each crash is recorded as a low "crash" event carrying the thread name, the exception
 * text and the stack, with report set. It is then passed to the earlier handler, or printed when
 * there was none. The event is only kept while EventTrackManager is on.
 */
package com.alibaba.tcms.track;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Tracks uncaught exceptions in the push service's process, then passes them on to the handler
 * that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler instance = new CrashHandler();

    private Thread.UncaughtExceptionHandler previous;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public synchronized void init() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Without this check, a second init would store this handler as previous, and
        // uncaughtException would call itself without end.
        if (current != this) {
            previous = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter stack = new StringWriter();
        ex.printStackTrace(new PrintWriter(stack));
        EventTrackManager.getEventTrack().commitLowEvent("crash", null, thread.getName(), String.valueOf(ex),
                null, null, stack.toString(), true);
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        } else {
            // With no earlier handler, the stack text is printed so the crash is still visible.
            System.err.print(stack);
        }
    }
}
