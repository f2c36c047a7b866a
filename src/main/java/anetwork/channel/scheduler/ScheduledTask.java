package anetwork.channel.scheduler;

/**
 * A job for the TaskScheduler that can be cancelled until it runs; a repeating one runs every
 * repeatInterval ms until cancelled.
 */
public class ScheduledTask implements Runnable {
    private final Runnable runnable;
    private final boolean repeat;
    public volatile boolean isCancel = false;
    public volatile int repeatInterval;
    java.util.concurrent.Future<?> pending;

    public ScheduledTask(Runnable runnable) {
        this(runnable, false, 0);
    }

    public ScheduledTask(Runnable runnable, boolean repeat, int repeatInterval) {
        this.runnable = runnable;
        this.repeat = repeat;
        this.repeatInterval = repeatInterval;
    }

    public synchronized void cancel() {
        isCancel = true;
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
    }

    @Override
    public void run() {
        if (isCancel) {
            return;
        }
        runnable.run();
        if (repeat) {
            TaskScheduler.schedule(this, repeatInterval, false);
        }
    }
}
