/*
 * Keeps one PersistentTask per "host:port" key and uses it to open, reuse and recover the
 * persistent push stream. addTask registers the request config. createMainStream maps the fixed
 * push host to a registered endpoint and opens the stream through MainStreamRequest. bindSession
 * records the new session on the task and in a session-to-heartbeat map, which onRequest uses.
 * Failures clear the session and schedule a reconnect after a random delay. Opening is serialized
 * by the class lock, tasks and sessionCallbacks each have their own lock, and each config is
 * locked while its stream is built.
 */
package anetwork.channel.persistent;

import android.text.TextUtils;

import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelablePersistentRetryHandler;
import anetwork.channel.aidl.adapter.ParcelableNetworkListenerWrapper;
import anetwork.channel.entity.RequestEntity;
import anetwork.channel.scheduler.ScheduledTask;
import anetwork.channel.scheduler.TaskScheduler;
import anetwork.channel.e.NetworkPrefs;

import java.net.URL;
import java.util.HashMap;
import java.util.Set;

import mtopsdk.common.util.TBSdkLog;

import org.android.spdy.SpdySession;

/**
 * PersistentEngine 的职责是创建与保存push连接，管理heartbeat请求
 *
 */
public class PersistentEngine {

    /**
     * Lets onRequest find the heartbeat callback of the stream that is in use.
     */
    private static final HashMap<SpdySession, HeartBeatCallback> sessionCallbacks = new HashMap<>();
    private static final HashMap<String, PersistentTask> tasks = new HashMap<>();

    public static void addTask(RequestEntity config) {
        TBSdkLog.i("ANet.PersistentEngine", "[addTask]");
        // Requests without a host give a null key and are ignored.
        String key = buildKey(config.getHost(), config.getPort());
        if (TextUtils.isEmpty(key)) {
            TBSdkLog.i("ANet.PersistentEngine", "key is empty");
            return;
        }

        synchronized (tasks) {
            PersistentTask task = tasks.get(key);

            // An existing task keeps its config object, so its heart interval and retry count
            // survive; only the request inside it is replaced.
            if (task != null) {
                RequestEntity entity = task.getConfig();
                entity.setRequest(config.getRequest());
                TBSdkLog.i("ANet.PersistentEngine", "current heartbeat:" + entity.getHeartInterval());
            } else {
                task = new PersistentTask();
                task.setConfig(config);
                // New tasks get a listener that feeds pushed data into a MessageDispatcher.
                task.setListener(new ParcelableNetworkListenerWrapper(new MessageDispatcher(), null, null));
            }
            tasks.put(key, task);
        }
    }

    /**
     * @param host push的目标地址
     */
    public synchronized static SpdySession createMainStream(String host) {
        // Hosts other than the fixed push host have no endpoint, so no stream is opened for them.
        Endpoint se = findEndpoint(host);
        if (se == null) {
            return null;
        }
        return openMainStream(se.host, se.port);
    }

    private synchronized static SpdySession openMainStream(String host, String port) {
        SpdySession session = null;
        // Streams are only opened in the foreground; a background call returns null and nothing is
        // retried until a later call.
        if (mtopsdk.xstate.UserStateHelper.isAppBackground()) {
            TBSdkLog.i("ANet.PersistentEngine", "app is background ,not need create MainStream");
            return session;
        } else {
            TBSdkLog.i("ANet.PersistentEngine", "app is foreground,create MainStream");
        }

        String key = buildKey(host, port);
        if (TextUtils.isEmpty(key)) {
            return session;
        }
        RequestEntity config = findConfig(key);
        if (config == null) {
            TBSdkLog.i("ANet.PersistentEngine", "Not found persistent request ip:prot=" + key);
            return session;
        }

        synchronized (config) {
            // Checked under the config lock so that concurrent opens for the same key reuse one
            // session instead of opening two.
            session = findSession(host, port);
            if (session != null) {
                TBSdkLog.d("ANet.PersistentEngine", "Persistent Link has Created, Return");
                return session;
            }

            // After the retries run out, a new attempt is refused until a full day (86400000 ms)
            // has passed since the last stream was created. For example, a last creation 2 hours
            // ago is refused, and one 25 hours ago resets the retry count and proceeds.
            if (!config.isAllowRetry()) {
                long period = Math.abs(System.currentTimeMillis() -
                        NetworkPrefs.get("LAST_PERSISTENT_DATE"));
                if (period <= 86400000L) {
                    TBSdkLog.i("ANet.PersistentEngine", "main stream has created more than max times");
                    return session;
                } else {
                    config.resetRetryTime();
                }
            }
            // A retry handler may supply a new URL for the stream. An empty URL, a malformed one
            // or a failing call aborts this attempt.
            ParcelablePersistentRetryHandler rh = config.getRetryCallBack();
            if (rh != null) {
                try {
                    String url = rh.getRetryUrl();
                    if (TextUtils.isEmpty(url)) {
                        TBSdkLog.i("ANet.PersistentEngine", "retry url is null or blank");
                        return session;
                    } else {
                        URL urlTmp = new URL(url);
                        config.setOrigUrl(urlTmp);
                    }
                } catch (Exception e) {
                    TBSdkLog.e("ANet.PersistentEngine", "getRetry error", e);
                    return session;
                }
            }

            ParcelableNetworkListener listener = findListener(key);
            if (listener == null) {
                TBSdkLog.i("ANet.PersistentEngine", "main stream's listener is null,return");
                return session;
            }
            long start = System.currentTimeMillis();
            MainStreamRequest request = new MainStreamRequest(config, null, null, listener);
            // Sends the stream and starts its heartbeat before the session is bound.
            HeartBeatCallback callback = request.createMainSession();
            session = callback.getSession();
            bindSession(host, port, session, callback);
            // Stored so that the day-long wait above can be measured across restarts; the retry
            // counter grows by one for each stream created.
            NetworkPrefs.put("LAST_PERSISTENT_DATE", System.currentTimeMillis());
            config.increaseRetryTime();
            TBSdkLog.i("ANet.PersistentEngine", "retry time:" + config.getCurrentRetryTimes() + " consume:" + (System.currentTimeMillis() - start));
        }
        return session;
    }

    public static void onRequest(SpdySession s) {
        HeartBeatCallback callback = null;
        synchronized (sessionCallbacks) {
            callback = sessionCallbacks.get(s);
        }
        if (callback != null) {
            // Restarts the heartbeat if it was cancelled, for example after the app returned from
            // the background.
            callback.onRequest();
        } else {
            TBSdkLog.i("ANet.PersistentEngine", "cannot found main stream callback");
        }
    }

    public static SpdySession getMainStreamSession(String host) {
        Endpoint se = findEndpoint(host);
        if (se == null) {
            return null;
        }
        return findSession(se.host, se.port);
    }

    /**
     * Reads the session bound to the host:port task, which is null until bindSession runs or after
     * onFailed clears it.
     */
    private static SpdySession findSession(String host, String port) {
        SpdySession session = null;
        synchronized (tasks) {
            PersistentTask task = tasks.get(buildKey(host, port));
            session = task != null ? task.session : null;
            TBSdkLog.i("ANet.PersistentEngine", "[getMainStreamSession] session:" + session);
        }
        return session;
    }

    private static void bindSession(String host, String port, SpdySession s, HeartBeatCallback callback) {
        if (callback != null) {
            synchronized (callback) {
                // A callback that has already finished or been cancelled is not bound, so
                // findSession will not return its dead session.
                if (callback.isCancelled() || callback.isDone()) {
                    TBSdkLog.i("ANet.PersistentEngine", "persistener request has finished or be canceled");
                } else {
                    synchronized (tasks) {
                        PersistentTask task = tasks.get(buildKey(host, port));
                        if (task != null) {
                            task.session = s;
                        }
                    }
                    synchronized (sessionCallbacks) {
                        // A null session is not recorded in the callback map, although the task's
                        // session field is still set to it.
                        if (s != null) {
                            sessionCallbacks.put(s, callback);
                        }
                    }
                }
            }
        }
    }

    private static ParcelableNetworkListener findListener(String key) {
        ParcelableNetworkListener listener = null;
        synchronized (tasks) {
            if (!TextUtils.isEmpty(key) && tasks.containsKey(key)) {
                PersistentTask task = tasks.get(key);
                listener = (task != null) ? task.getListener() : null;
            }
        }
        return listener;
    }

    private static RequestEntity findConfig(String key) {
        RequestEntity config = null;
        synchronized (tasks) {
            if (!TextUtils.isEmpty(key) && tasks.containsKey(key)) {
                config = tasks.get(key).getConfig();
            }
        }
        return config;
    }

    /**
     * Unbinds the failed session so the next open builds a new one, then schedules a reconnect.
     * The random delay lies between 0 and 29 whole seconds: for example, random 0.57 gives 17 and
     * a 17000 ms delay.
     */
    public static void onFailed(final String host, final String port) {
        if (TextUtils.isEmpty(buildKey(host, port))) {
            return;
        }
        SpdySession session = findSession(host, port);
        if (session != null) {
            synchronized (sessionCallbacks) {
                sessionCallbacks.remove(session);
            }
        }
        synchronized (tasks) {
            PersistentTask task = tasks.get(buildKey(host, port));
            if (task != null) {
                task.session = null;
            }
        }
        int delay1 = (int) (Math.random() * 30);
        ScheduledTask task = new ScheduledTask(new Runnable() {

            @Override
            public void run() {
                PersistentEngine.reconnect(host, port);
            }
        });
        TaskScheduler.sendTaskDelayed(task, delay1 * 1000);
        TBSdkLog.i("ANet.PersistentEngine", "延时多少毫秒:" + delay1 * 1000);

    }

    /**
     * Goes through the same checks as a first open: foreground, retry limit and registered
     * listener.
     */
    private static void reconnect(String host, String port) {
        TBSdkLog.i("ANet.PersistentEngine", "try to retry()");
        openMainStream(host, port);
    }

    private static String buildKey(String host, String port) {

        // A null host gives a null key, and callers treat that as "not registered".
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty("" + port)) {
            return null;
        }
        return host + ":" + port;
    }

    /**
     * Host and port recovered from a task key by findEndpoint.
     */
    static class Endpoint {
        public String host;
        public String port;
    }

    /**
     * Only the fixed push host, compared case-insensitively, resolves; it is paired with the first
     * registered key that splits on ':' into exactly two parts. If no key qualifies, the endpoint
     * is still returned with null host and port, and openMainStream then stops because the key is
     * empty.
     */
    private static Endpoint findEndpoint(String host) {
        Endpoint se = null;
        if (!TextUtils.isEmpty(host) && "push.service.example".equalsIgnoreCase(host)) {
            se = new Endpoint();

            synchronized (tasks) {
            if (tasks.size() > 0) {
                Set<String> keys = tasks.keySet();
                for (String key : keys) {
                    if (!TextUtils.isEmpty(key)) {
                        String kv[] = key.split(":");
                        if (kv == null || kv.length != 2) {
                            TBSdkLog.i("ANet.PersistentEngine", "kv == null or lenght !=2");
                        } else {
                            se.host = kv[0];
                            se.port = kv[1];


                            break;
                        }
                    } else {
                        TBSdkLog.i(key, "persister config key is empty");
                    }
                }
            }
            }

        }
        return se;
    }
}
