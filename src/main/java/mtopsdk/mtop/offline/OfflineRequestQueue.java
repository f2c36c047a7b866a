/*
 * Keeps pending offline requests in a bounded FIFO of cache keys. Each request's serialized bytes
 * sit in a file cache under a key built from the current user id and a rising request number.
 * refresh reads the user id and rebuilds the queue from the store, keeping only that user's
 * entries in number order. addRequest saves the bytes and then enqueues the key, and takeRequest
 * pops keys until one loads into a rebuilt builder. nextRequestId continues after the highest
 * stored number, so new keys do not overwrite existing entries.
 */
package mtopsdk.mtop.offline;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import anetwork.network.cache.FileCacheStore;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.MtopBuilder;
import mtopsdk.mtop.config.MtopConfig;
import mtopsdk.xstate.UserStateHelper;

/**
 * Description: 离线请求队列，采用FIFO模式。
 */
class OfflineRequestQueue {

    private String userId;

    /**
     * Holds cache keys only; the request bytes live in cacheStore. The capacity of 50 bounds how
     * many requests are pending at once.
     */
    private BlockingQueue<String> requestQueue = new LinkedBlockingQueue<String>(50);
    /**
     * Holds -1 only before the first refresh; loadFromCache always sets it to 0 or above.
     */
    private int nextRequestId = -1;
    private FileCacheStore cacheStore = null;

    /**
     * Instantiates a new Offline request queue.
     */
    public OfflineRequestQueue() {
        cacheStore = new FileCacheStore(MtopConfig.getInstance().getGlobalContext(), MtopConfig.getInstance()
                .getGlobalSaveFileRootDir());
        refresh();
    }

    public synchronized void refresh() {
        String userId = UserStateHelper.getUserId();
        if (StringUtils.isBlank(userId)) {
            // A blank user id maps to a fixed name, so requests made while logged out share one
            // key prefix.
            userId = "anonymous";
        }
        if (!userId.equals(this.userId)) {
            this.userId = userId;
        }
        loadFromCache();
    }

    private void loadFromCache() {
        // Clearing first means that a refresh after a user change drops the previous user's keys
        // from memory.
        requestQueue.clear();

        String[] keys = cacheStore.getAllKey();
        if (keys == null || keys.length == 0) {
            this.nextRequestId = 0;
            return;
        }

        // sorted by request id so the queue keeps insertion order
        TreeMap<Integer, String> map = new TreeMap<Integer, String>();
        for (int i = 0; i < keys.length; i++) {
            int requestId = parseRequestId(keys[i]);
            // Keys of other users, malformed keys and negative ids are skipped, but they stay
            // in the store.
            if (requestId < 0) {
                continue;
            }

            map.put(requestId, keys[i]);
        }
        Iterator<Integer> keyIt = map.keySet().iterator();
        while (keyIt.hasNext()) {
            requestQueue.offer(map.get(keyIt.next()));
        }

        if (!map.isEmpty()) {
            // For stored ids 0, 3 and 7, the queue holds those three keys in that order and the
            // next id is 8.
            this.nextRequestId = map.lastKey() + 1;
        } else {
            this.nextRequestId = 0;
        }

        TBSdkLog.d("mtopsdk.OfflineRequestQueue", "[initQueueFromCache] Queue size:" + requestQueue.size() + 
                " requestId:" + nextRequestId);
    }

    // cache keys look like "<userId>&<requestId>"
    private int parseRequestId(String key) {
        int requestId = -1;
        String tokens[] = key.split("&");
        // For the user "u1", the key "u1&12" yields 12, while "u2&12", "u1&x" and "u1&1&2" yield
        // -1.
        if (tokens.length != 2 || !tokens[0].equals(this.userId)) {
            return requestId;
        }
        try {
            requestId = Integer.parseInt(tokens[1]);
        } catch (NumberFormatException e) {
            //ignore error
        }
        return requestId;
    }

    private String buildCacheKey() {
        return String.format("%s&%d", this.userId, this.nextRequestId);
    }

    public boolean addRequest(MtopBuilder builder) {
        boolean result = false;
        if (builder == null) {
            return result;
        }
        synchronized (this) {
            // The capacity check, the save and the id increment all happen under the lock, so two
            // callers cannot take the same request id.
            if (requestQueue.size() >= 50) {
                TBSdkLog.d("mtopsdk.OfflineRequestQueue", "[addRequest] Queue size exceed limit.");
            } else {

                String reqKey = buildCacheKey();

                // The bytes are written before the key is queued, so a queued key always had a
                // stored entry. The id only advances on success, so a failed save reuses the same
                // number next time.
                result = saveRequest(new OfflineRequest(builder), buildCacheKey());

                if (result) {
                    this.requestQueue.add(reqKey);
                    this.nextRequestId++;
                    result = true;
                } else {
                    OfflineRequestStatistic.getInstance().onOpEnqueueFailCount();
                }
                TBSdkLog.d("mtopsdk.OfflineRequestQueue", "[addRequest] result:" + result +" cache key:" + reqKey + " Queue size:" + requestQueue.size());
            }
        }
        return result;
    }

    public MtopBuilder takeRequest() {
        MtopBuilder result = null;

        while (true) {
            // This is a non-blocking poll: an empty queue gives null at once instead of waiting.
            String key = requestQueue.poll();
            if (key == null) {
                break;
            }
            // Keys that do not start with the current user id are dropped from the queue but stay
            // in the store. Unreadable entries are removed, and the loop moves on to the next key.
            if (key.startsWith(userId)) {
                TBSdkLog.d("mtopsdk.OfflineRequestQueue", "[getRequest] Cache key:" + key + " Queue size:" + requestQueue.size());
                OfflineRequest request = loadRequest(key);
                // The stored entry is deleted as soon as it is read, before the request is sent.
                cacheStore.remove(key);
                if (request != null) {
                    result = request.getMtopProxy();
                    break;
                }
            }
        }

        return result;
    }

    public boolean isEmpty() {
        return requestQueue.isEmpty();
    }

    private boolean saveRequest(OfflineRequest request, String cacheKey) {
        boolean result = false;
        if (request != null) {
            byte[] requestCache = OfflineRequest.toByteArray(request);
            if (requestCache != null) {
                // Null bytes from a failed serialization leave result false, which addRequest
                // counts as an enqueue failure.
                result = cacheStore.put(cacheKey, requestCache);
            }
        }
        return result;
    }

    private OfflineRequest loadRequest(String cacheKey) {
        OfflineRequest result = null;
        if (!StringUtils.isBlank(cacheKey)) {
            // A missing entry is logged and returns null, which takeRequest skips.
            byte[] requestCache = cacheStore.get(cacheKey);
            if (requestCache == null) {
                if (TBSdkLog.isPrintLog()) {
                    TBSdkLog.e("mtopsdk.OfflineRequestQueue", "[get] cached offline request is null; cacheKey=" + cacheKey);
                }
            } else {
                result = OfflineRequest.fromByteArray(requestCache);
            }
        }

        return result;
    }

}
