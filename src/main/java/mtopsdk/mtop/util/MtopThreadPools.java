package mtopsdk.mtop.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The sdk's worker threads: asynchronous calls and their callbacks, config parsing and storing.
 */
public class MtopThreadPools {
    private static final AtomicInteger counter = new AtomicInteger();
    private static ThreadPoolExecutor executor;

    /**
     * Four threads that end after a minute idle; further tasks wait in an unbounded queue.
     */
    public static synchronized ExecutorService getDefaulThreadPoolExecutor() {
        if (executor == null) {
            executor = new ThreadPoolExecutor(4, 4, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r, "mtopsdk:" + counter.getAndIncrement());
                            t.setDaemon(true);
                            return t;
                        }
                    });
            executor.allowCoreThreadTimeOut(true);
        }
        return executor;
    }
}
