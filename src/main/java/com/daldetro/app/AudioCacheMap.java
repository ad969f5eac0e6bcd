/*
 * Entries live in an access-ordered LinkedHashMap, so a get or a put moves its URI to the most
 * recent end. Setters create an entry on first use, while getters answer a detached default for an
 * unknown URI and never add one. save writes in recency order and load re-inserts in file order,
 * so a reloaded map evicts in the same order.
 */
package com.daldetro.app;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by URI, at most capacity of them, least recently used first. The eldest entry
 * is evicted when a new one would pass the capacity; a retained file of the evicted entry is
 * deleted and reported through deleteListener. Every status change is reported through
 * statusListener. The services on other threads reach a map through the registry of
 * AudioCacheService, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * Stands for no map at all.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Each use reads the field once into a local, so another thread clearing it between the null
     * check and the call cannot cause a NullPointerException.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int capacity;
    /**
     * The third argument turns on access order: even isCached or getFileName on a known URI
     * refreshes its recency.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
            // Runs after each put that adds a key; with capacity 2, a third distinct URI makes the
            // size 3, so the eldest goes. Replacing an existing key never grows the size.
            if (size() <= capacity) return false;
            evict(eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(final int capacity, final DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private void evict(final String key, final CacheItem item) {
        // Only a retained item with a file name has a file to delete; any other evicted entry just
        // disappears.
        if (!item.retained || item.fileName.isEmpty()) return;
        final File file = new File(getCacheDirectory(), item.fileName);
        // Counts as deleted whenever the file is gone afterwards, including when it never existed.
        final boolean deleted = file.delete() || !file.exists();
        final DeleteListener listener = deleteListener;
        // Reached from put inside a synchronized method, so the listener runs holding this map's
        // lock.
        if (listener != null) listener.onDeleted(key, file.getPath(), deleted);
    }

    /**
     * The app's audio folder in external storage.
     */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.daldetro.app/cache/audio").getPath();
    }

    /**
     * Callers hold the lock; inserting a new default entry may evict the eldest.
     */
    private CacheItem item(final String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(final String uri) {
        final CacheItem item = items.get(uri);
        // The default is not stored, so changes made to it are lost; a known URI returns the live
        // item that the setters change.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(final String uri) {
        return getItem(uri).retained;
    }

    public synchronized boolean isPending(final String uri) {
        final CacheItem.Status status = getItem(uri).status;
        return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
    }

    public synchronized String getFileName(final String uri) {
        return getItem(uri).fileName;
    }

    /**
     * The cache directory plus the item's file name, or an empty string while it has no file name.
     */
    public synchronized String getFilePath(final String uri) {
        final String name = getFileName(uri);
        return name.isEmpty() ? "" : new File(getCacheDirectory(), name).getPath();
    }

    public synchronized void setFileName(final String uri, final String fileName) {
        item(uri).fileName = fileName;
    }

    public synchronized void setRetained(final String uri, final boolean retained) {
        item(uri).retained = retained;
    }

    public synchronized void setProgress(final String uri, final int progress) {
        item(uri).progress = progress;
    }

    public void setStatus(final String uri, final CacheItem.Status status) {
        synchronized (this) {
            item(uri).status = status;
        }
        // Reported after the lock is released, so a slow listener does not block other threads
        // using this map.
        reportStatus(uri, status);
    }

    public void setProgressAndStatus(final String uri, final int progress, final CacheItem.Status status) {
        synchronized (this) {
            // Both fields change under one lock, so no reader sees the new progress with the old
            // status.
            final CacheItem item = item(uri);
            item.progress = progress;
            item.status = status;
        }
        reportStatus(uri, status);
    }

    private void reportStatus(final String uri, final CacheItem.Status status) {
        final AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(uri, status);
    }

    /**
     * The last path segment of the URI, made safe as a file name and kept apart from the names of
     * the other entries by a number before its extension.
     */
    public synchronized String createFileName(final String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // Example: the segment My Song.mp3 becomes My_Song.mp3, with base My_Song and extension
        // .mp3; leading dots are stripped, so .mp3 alone becomes mp3 with no extension, and an
        // empty name becomes audio.
        name = (name == null ? "" : name).replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^\\.+", "");
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name.isEmpty() ? "audio" : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = base + extension;
        // If another URI already owns My_Song.mp3, this tries My_Song-1.mp3, then My_Song-2.mp3,
        // until one is free.
        for (int n = 1; isNameTaken(candidate, uri); n++) candidate = base + "-" + n + extension;
        return candidate;
    }

    private boolean isNameTaken(final String name, final String uri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The URI's own entry is skipped, so a URI can get back its current name.
            if (!uri.equals(entry.getKey()) && name.equals(entry.getValue().fileName)) return true;
        }
        return false;
    }

    /**
     * Adds copies of the other map's entries. Where both hold a URI, the other's entry replaces
     * this one only when it has a downloaded file or a running download and this one has neither.
     */
    public void merge(final AudioCacheMap other) {
        final LinkedHashMap<String, CacheItem> theirs;
        synchronized (other) {
            // The snapshot is taken under the other map's lock, which is released before this one
            // is taken; holding one lock at a time means two maps merging into each other cannot
            // deadlock.
            theirs = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                final CacheItem mine = items.get(entry.getKey());
                // Example: this entry is READY and not retained while theirs is DOWNLOADED and
                // retained, so theirs wins; if both are retained, this one stays.
                if (mine == null || (holdsFile(entry.getValue()) && !holdsFile(mine))) {
                    // A copy, so the two maps never share a mutable item; the put may evict this
                    // map's eldest entry.
                    items.put(entry.getKey(), copy(entry.getValue()));
                }
            }
        }
    }

    private static boolean holdsFile(final CacheItem item) {
        return item.retained || item.status == CacheItem.Status.QUEUED || item.status == CacheItem.Status.DOWNLOADING;
    }

    private static CacheItem copy(final CacheItem item) {
        final CacheItem copy = new CacheItem();
        copy.status = item.status;
        copy.progress = item.progress;
        copy.retained = item.retained;
        copy.fileName = item.fileName;
        return copy;
    }

    /**
     * Writes every entry, least recently used first, to a new file that then replaces the given
     * one.
     */
    public synchronized void save(final File file) throws IOException {
        // The data goes to a .tmp file beside the target first, so a failure while writing leaves
        // the previous file as it was.
        final File temporary = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temporary)))) {
            // Layout: the entry count, then for each entry the URI, status name, progress,
            // retained flag and file name, which load reads back in the same order.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.retained);
                // writeUTF fails with UTFDataFormatException for a string over 65535 encoded
                // bytes.
                out.writeUTF(item.fileName);
            }
        }
        if (!temporary.renameTo(file)) throw new IOException("Unable to replace " + file);
    }

    /**
     * Adds the entries of a file written by save, in their order.
     */
    public synchronized void load(final File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // A truncated file ends in EOFException, with the entries read before it already in
            // the map; valueOf rejects a status name the enum does not have.
            for (int count = in.readInt(); count > 0; count--) {
                final String uri = in.readUTF();
                final CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.retained = in.readBoolean();
                item.fileName = in.readUTF();
                // An existing entry for the URI is replaced, and passing the capacity evicts as in
                // any put.
                items.put(uri, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown status in " + file, e);
        }
    }
}
