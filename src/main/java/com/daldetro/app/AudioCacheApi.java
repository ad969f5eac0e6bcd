/*
 * Every call is keyed by a URI string: clients start or delete downloads, read an entry's state,
 * file name and path, and write its retained flag, progress and status.
 */
package com.daldetro.app;

import android.app.PendingIntent;

/**
 * The calls that bound clients make on AudioCacheService through its ServiceBinder.
 */
public interface AudioCacheApi {

    /**
     * AudioCacheMap calls it on the thread that set the status, after leaving its own lock.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    boolean download(String fromUri);

    boolean startDownload(String fromUri, boolean overwriteAndRedownload, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCached(String fromUri);

    String getCacheDirectory();

    CacheItem getItem(String itemUri);

    boolean isPending(String itemUri);

    boolean isCached(String itemUri);

    void setRetained(String itemUri, boolean retained);

    void setProgress2(String itemUri, int progress);

    void setStatus(String itemUri, CacheItem.Status status);

    void setProgressStatus(String itemUri, int progress, CacheItem.Status status);

    String getFilePath(String itemUri);

    String getFileName(String itemUri);
}
