/*
 * Replays queued offline requests once the network is back. A singleton registers itself as a
 * network listener, owns the persistent queue, and starts a looper thread whose handler drains the
 * queue on a five-minute heartbeat, on a recovery signal, or two minutes after a user change.
 * Draining runs on the handler thread, hands one request at a time to a single low-priority
 * executor, and waits up to 20 seconds for each. It stops at the first failure, leaving later keys
 * queued for the next signal. The handler field is null until the looper thread has run, so
 * senders check it first.
 */
package mtopsdk.mtop.offline;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import anetwork.channel.http.NetworkStatusHelper;
import anetwork.channel.monitor.INetworkStatusListener;
import anetwork.channel.monitor.NetworkMonitor;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.MtopBuilder;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.util.MtopThreadPools;

public class OfflineRequestManager implements INetworkStatusListener {

    private static volatile OfflineRequestManager instance = null;

    private OfflineRequestQueue queue = null;

    private OfflineHandler handler;

    private ExecutorService executor = null;

    /**
     * Last status seen by the listener, used to detect the step from offline to online. It starts
     * from the status at construction time.
     */
    private NetworkStatusHelper.NetworkStatus networkStatus = NetworkStatusHelper.getStatus();

    // heartbeat: every 5 minutes, message 2
    private Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            // Reposting before sending keeps the five-minute cycle going regardless of how the
            // drain turns out.
            handler.postDelayed(this, 300000L);
            handler.sendEmptyMessage(2);
        }
    };

    private OfflineRequestManager() {

        TBSdkLog.d("mtopsdk.OfflineRequestManager", "OfflineRequestManager constructor");

        queue = new OfflineRequestQueue();

        NetworkMonitor.addListener(this);

        // A single thread runs the sends one after another at minimum priority, while the handler
        // thread blocks on each result.
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            }
        });

        // The handler needs a looper, so it is created on this dedicated thread. The first
        // heartbeat fires five minutes after start.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Initialise the Looper for current thread  
                Looper.prepare();

                handler = new OfflineHandler();

                handler.postDelayed(heartbeatTask, 300000L);
                Looper.loop();
            }
        }).start();
    }

    /**
     * 
     * @return new or the exist instance of OfflineRequestManager
     */
    public static OfflineRequestManager getInstance() {
        // Double-checked locking: the volatile field makes the fully built instance visible to
        // other threads.
        if (instance == null) {
            synchronized (OfflineRequestManager.class) {
                if (instance == null) {
                    instance = new OfflineRequestManager();
                }
            }
        }
        return instance;
    }

    private class OfflineHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 2: heartbeat, 1: network recovered
            if (msg.what == 2 || msg.what == 1) {
                // Draining while still offline would only fail, so the message is dropped and the
                // next heartbeat or recovery tries again.
                if (OfflineChecker.isNetworkOffline()) {
                    return;
                }

                while(true) {
                    // pollRequest returns null both for an empty queue and after an error, which
                    // ends the loop either way.
                    final MtopBuilder request = OfflineRequestManager.this.pollRequest();
                    if (request == null) {
                        break;
                    }

                    Future<Boolean> future = executor.submit(new Callable<Boolean>() {
                        public Boolean call() throws Exception {
                            MtopResponse response = request.syncApiCall();
                            boolean requestSuc = true;
                            // Only network errors and invalid sessions count as failures that stop
                            // the drain. Any other response, including a business error, counts as
                            // sent.
                            if (response.isNetworkError() || response.isSessionInvalid()) {
                                if (TBSdkLog.isPrintLog()) {
                                    TBSdkLog.e("mtopsdk.OfflineRequestManager", "Offline request failed" + response.toString());
                                }
                                requestSuc = false;
                                OfflineRequestStatistic.getInstance().onSendFailCount();
                            } else {
                                TBSdkLog.d("mtopsdk.OfflineRequestManager", "Offline request succeed");
                            }

                            return Boolean.valueOf(requestSuc);
                        }
                    });
                    try {
                        // On a timeout the call keeps running on the executor, but get throws
                        // here, which counts as a failure and ends this drain.
                        boolean sendReqSuc = (Boolean) future.get(20L, TimeUnit.SECONDS);
                        if(!sendReqSuc) {
                            break;
                        }
                    } catch (Exception e) {
                        OfflineRequestStatistic.getInstance().onSendFailCount();
                        TBSdkLog.e("mtopsdk.OfflineRequestManager", "Exception happened in Offline request", e);
                        break;
                    }
                }
            }
        }

    }

    /**
     * Reloads the queue for the current user on a pool thread, then asks for a drain two minutes
     * later. If the looper thread has not yet created the handler, only the reload happens.
     */
    public void userStatusChange() {
        Runnable task = new Runnable() {
            public void run() {
                queue.refresh();
                if (handler != null) {
                    handler.sendEmptyMessageDelayed(2, 120000L);
                }
            }
        };
        try {
            MtopThreadPools.getDefaulThreadPoolExecutor().submit(task);
        } catch (Throwable t) {
            TBSdkLog.e("mtopsdk.OfflineRequestManager", "[init]submit userStatusChange to ThreadPool error ---" + t.toString());
        }
    }

    /**
     * to save the offline request in to the OfflineRequest queue
     * 
     * @param builder MtopBuilder
     * 
     */
    public boolean addOfflineRequest(MtopBuilder builder) {
        // Returns false when the queue is full, when the request could not be stored, or when an
        // exception occurred.
        boolean result = false;
        try {
            result = queue.addRequest(builder);
        } catch (Exception e) {
            TBSdkLog.e("mtopsdk.OfflineRequestManager", "Exception happened in add offline request", e);
        }
        return result;
    }

    private MtopBuilder pollRequest() {
        MtopBuilder request = null;
        try {
            request = queue.takeRequest();
        } catch (Exception e) {
            TBSdkLog.e("mtopsdk.OfflineRequestManager", "Exception happened in retrieve offline request", e);
        }
        return request;
    }

    private boolean isQueueEmpty() {
        return queue.isEmpty();
    }

    @Override
    public void onNetworkStatusChanged(NetworkStatusHelper.NetworkStatus status) {

        // Only a real change of status is considered. A recovery triggers a drain after three
        // seconds, but only when requests are pending.
        if (networkStatus != status) {
            if (OfflineChecker.isNetworkRecover(networkStatus, status)) {
                if(!isQueueEmpty() && handler != null) {
                    handler.sendEmptyMessageDelayed(1, 3000L);
                }
            }
            networkStatus = status;
        }
    }

    @Override
    public void onNetworkQualityChanged() {
    }

}
