/*
 * Builds thread pools whose threads take a set priority and a name from a shared counter, and
 * keeps one lazily created default pool. The default pool runs 3 core threads, adds up to 2 more
 * only when its queue of 100 tasks is full, and ends those extra threads after 60 idle seconds.
 */
package anetwork.channel.http;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class HttpThreadPool {
    private static int                      threadPriority    = Thread.NORM_PRIORITY;

    private static int                      corePoolSize      = 3;

    private static int                      maxPoolSize       = 5;

    private static int                      keepAliveSeconds  = 60;

    private static ThreadPoolExecutor       executor;

    private final static AtomicInteger      threadCounter = new AtomicInteger();

    public static ThreadPoolExecutor createExecutor(int threadPriority, int corePoolSize, int maxPoolSize, int keepAliveSeconds, int queSize) {
        BlockingQueue<Runnable> queue;
        // A size of zero or below gives an unbounded queue, and then the pool never grows beyond
        // corePoolSize.
        if (queSize > 0) {
            queue = new LinkedBlockingQueue<Runnable>(queSize);
        } else {
            queue = new LinkedBlockingQueue<Runnable>();
        }

        NamedThreadFactory threadFac = new NamedThreadFactory(threadPriority);

        ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS, queue, threadFac);

        return executor;
    }

    /**
     * synchronized makes concurrent first calls share one executor.
     */
    public synchronized static ThreadPoolExecutor getDefaulThreadPoolExecutor() {

        if (executor == null) {
            executor = createExecutor(threadPriority, corePoolSize, maxPoolSize, keepAliveSeconds, 100);
        }
        return executor;
    }

    static class NamedThreadFactory implements ThreadFactory {
        private int priority;

        public NamedThreadFactory(int priority) {
            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable r) {
            // The counter is static, so numbers keep rising across all factories: ANet:0, ANet:1
            // and so on.
            int i = threadCounter.getAndIncrement();
            Thread thread = new Thread(r, "ANet:" + i);
            thread.setPriority(priority);
            return thread;
        }
    }
}
