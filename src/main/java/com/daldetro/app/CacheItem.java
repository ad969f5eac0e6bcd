/*
 * Public mutable fields with no locking of their own; AudioCacheMap changes them under its lock
 * and copies them when merging.
 */
package com.daldetro.app;

/**
 * One entry of an AudioCacheMap: the state of one audio URI and the name of its file in the cache
 * directory.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public int progress;
    /**
     * Set once the file was downloaded and is kept in the cache directory.
     */
    public boolean retained;
    public String fileName = "";

    /**
     * The item answered for a URI that the map does not hold.
     */
    public static CacheItem empty() {
        // A new instance on every call, so changing it affects no one else.
        return new CacheItem();
    }
}
