/*
 * AudioCacheMap.setStatus calls this StatusListener after each status write, passing the key and
 * the new status.
 */
package com.evritor.remixsoda;

/**
 * What AudioCacheService is as a cache: the listener that is told of each item's status change.
 */
public interface CacheInterface {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
