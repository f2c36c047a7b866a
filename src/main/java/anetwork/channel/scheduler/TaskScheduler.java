/*
 * Runs ScheduledTasks on a shared pool of two daemon threads, either now or after a delay.
 * sendTask and sendTaskDelayed clear a task's cancel flag first. The repeat path from
 * ScheduledTask.run does not clear it, so a cancelled task stays stopped.
 */
package anetwork.channel.scheduler;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs ScheduledTasks on a background thread, now or after a delay. Sending a task that was
 * cancelled schedules it again.
 */
public class TaskScheduler {
    private static final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2, new ThreadFactory() {
        private int count = 0;

        @Override
        public synchronized Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ANet.Scheduler:" + (count++));
            t.setDaemon(true);
            return t;
        }
    });

    public static void sendTask(ScheduledTask task) {
        schedule(task, 0, true);
    }

    public static void sendTaskDelayed(ScheduledTask task, long delayMs) {
        schedule(task, delayMs, true);
    }

    /**
     * Runs under the task's lock, which is the same lock cancel takes. Any earlier pending run is
     * cancelled, so only the latest schedule stays live. A negative delay becomes 0.
     */
    static void schedule(ScheduledTask task, long delayMs, boolean renew) {
        synchronized (task) {
            if (renew) {
                task.isCancel = false;
            } else if (task.isCancel) {
                return;
            }
            if (task.pending != null) {
                task.pending.cancel(false);
            }
            task.pending = executor.schedule(task, Math.max(0, delayMs), TimeUnit.MILLISECONDS);
        }
    }
}
