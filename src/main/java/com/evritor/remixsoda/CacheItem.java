/*
 * A mutable record that AudioCacheMap creates, edits under its lock and saves field by field.
 */
package com.evritor.remixsoda;

/**
 * One cached audio item, keyed by the URI it is downloaded from.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    final String key;
    /**
     * An empty path means there is no file yet; getTempFilePath then returns an empty string too.
     */
    String path = "";
    Status status = Status.READY;
    int progress;
    boolean downloaded;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * What a map answers for a key it does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
