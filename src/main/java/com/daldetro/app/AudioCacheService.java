/*
 * Runs an Android service that keeps an in-memory audio cache map keyed by source URI and
 * coordinates the background services that download, save, load and update it. Commands arrive as
 * start intents or through its public methods when bound. Downloads go to FileDownloader, saves to
 * AudioCacheSaver, loads to AudioCacheLoader, and downloads finished for a non-current cache file
 * go to AudioCacheUpdater. Each of those reports back through local broadcasts, which four inner
 * receivers registered in onCreate turn into status changes, queue bookkeeping and re-broadcasts
 * under AudioCache action names. A static registry maps cache filenames to maps, change and save
 * timestamps decide when a save is needed, and a count of active downloads decides when the
 * foreground notification is dropped.
 */
package com.daldetro.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns the current AudioCacheMap and its filename, and mirrors every map status change as a
 * STATUS_CHANGE broadcast. Outside the AudioCacheMap and ServiceBinder objects it hands out, work
 * reaches other components only through intents and local broadcasts.
 */
public class AudioCacheService extends Service
    implements AudioCacheApi {

    /**
     * Obtained in onCreate and used for every send and every receiver registration, so it must be
     * set before any receiver is created or any broadcast is sent.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered once in onCreate, and unregistered and nulled in
     * onDestroy; the null checks in onCreate keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so startDownload and the progress handler edit one builder and post
     * under one notification id.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Filename of the save in progress, or "" when none. startSaver ignores a second save of this
     * name until the saver reports SAVED, CANCELLED or ERROR, and the saver receiver accepts
     * results only for this name.
     */
    private String pendingSaveName;
    /**
     * Filename of the load in progress, or "" when none. startLoader ignores a repeat request for
     * this name, and loader results for other names are dropped.
     */
    private String loadingName;
    /**
     * A load to run once the pending save finishes; the saver receiver starts it after any save
     * outcome, and startLoader clears it when it starts that name itself.
     */
    private String pendingLoadName = "";

    /**
     * URIs handed to FileDownloader whose final broadcast has not arrived yet. It is created on
     * first use and set back to null when it empties, so null means nothing is queued.
     */
    private Set<String> queuedDownloads;
    /**
     * Incremented once per foreground notification shown; each finished, cancelled or failed
     * queued download decrements it. When it reaches zero (it is clamped there) the service saves
     * if needed and leaves the foreground.
     */
    private int activeForegroundCount;

    /**
     * Optional external listener; cacheStatusListener forwards each status change to it after the
     * broadcast, when it is not null.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Cache file the current map belongs to. SAVE_CACHE and LOAD_CACHE fall back to it when no
     * filename is given, and FileDownloaderReceiver compares it with the AUDIO_CACHE_FILENAME a
     * download was tagged with.
     */
    String currentFilename = "";
    /**
     * lastChangeTime is stamped on each status change and load, lastSaveTime is set from
     * pendingSaveTime when a save succeeds. Example: a change at 1000, a save started at 1500 and
     * a change at 1600 during it leave lastSaveTime at 1500 after SAVED, so 1600 > 1500 still
     * counts as unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long pendingSaveTime;

    /**
     * Static, so it is shared by all instances and outlives this service; registerMap creates it
     * lazily as a ConcurrentHashMap, and getMap returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The capacity of every AudioCacheMap built here and by the loader and updater.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Turns the map's delete callbacks into a DELETED broadcast on success, or an ERROR broadcast
     * whose message has the path formatted in on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(final String key, final String path, final boolean deleted) {
            if (deleted) broadcastDeleted(key, path);
            else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built at construction, before onCreate, so it exists before any command; onCreate attaches
     * the status listener, switchCache and the loader merge replace it, and onDestroy sets it to
     * null, which is why every accessor checks for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * Attached to every map this service makes current. Each change first stamps lastChangeTime,
     * which makes hasUnsavedChanges true, then broadcasts STATUS_CHANGE with the status as its
     * enum name and the filename.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(final String filename, final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.app.extra.STATUS", status.name());
            intent.putExtra("com.example.app.extra.FILE", filename);

            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) statusListener.onStatusChanged(filename, status);
        }
    };


    /**
     * Sets up the broadcast manager first because every receiver registers through it, and hands
     * NetworkChecker the application context before any download or delete asks whether the
     * network is available.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.setContext(getApplicationContext());

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The id "audio_cache" must match the
        // one given to the builder in getNotificationBuilder, and the channel is low importance,
        // hidden on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelName = getString(R.string.audio_manager_notification_channel);
            final NotificationChannel chan = new NotificationChannel(
                "audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one, so the status listener
        // below is never attached to the shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        cacheMap.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            // Listens for all five downloader outcomes; the CATEGORY_DEFAULT added here matches
            // the category the broadcasts in this service set.
            IntentFilter filter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in progress, so the first startSaver call for any name is
                // accepted.
                pendingSaveName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in progress, so the first startLoader call for any name is
                // accepted.
                loadingName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action. Every path returns START_NOT_STICKY, so the system does not
     * recreate the service after killing it. START and SET_ITEM return at once, so their only
     * effect is that the service is running.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();

        if (action.equals("com.example.app.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        }

        if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            // An empty or missing FILENAME extra falls back to currentFilename; if both are empty,
            // startSaver receives the empty name and returns without starting anything.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            boolean onlyIfChanged = intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save is skipped when no status change has happened since
            // the last completed save.
            if (onlyIfChanged && !hasUnsavedChanges()) return Service.START_NOT_STICKY;

            saveCache(filename);

            return Service.START_NOT_STICKY;
        }

        if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            // Same fallback as for saving; an empty result makes startLoader return without
            // starting a load.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            startLoader(filename);

            return Service.START_NOT_STICKY;
        }

        if (action.equals("com.example.app.AudioCache.action.SET_ITEM")) {
            return Service.START_NOT_STICKY;
        }

        // Passes the extras straight to startDownload; its boolean result is not reported back to
        // the sender.
        if (action.equals("com.example.app.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
            final boolean overwriteAndRedownload = intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, overwriteAndRedownload, autoplay, autoplayIntent);

            return Service.START_NOT_STICKY;
        }

        // Deletes the cached file for the URI; like the other actions it falls through to
        // START_NOT_STICKY.
        if (action.equals("com.example.app.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");

            deleteCached(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Each call raises the count that the receivers lower as downloads end. Reusing one
     * notification id means repeated calls update a single foreground notification rather than
     * adding more.
     */
    private void showForegroundNotification(final Notification notification) {
        activeForegroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current map under currentFilename only when a status change has happened since the
     * last completed save.
     */
    private void saveIfNeeded() {
        if (!hasUnsavedChanges()) return;
        startSaver(currentFilename, cacheMap);
    }

    final void saveCache(final String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Returns without work for an empty name, a null map, or a save of the same name still in
     * progress. A save of a different name replaces pendingSaveName, so the saver receiver then
     * drops results from the earlier save.
     */
    private void startSaver(final String filename, final AudioCacheMap map) {
        if (filename == null || filename.length() == 0 || map == null || filename.equals(pendingSaveName)) return;

        final Intent intent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the filename, so the map is published in the static registry
        // under that name before the saver is started.
        registerMap(filename, map);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        pendingSaveName = filename;
        // The start time, not the finish time, becomes lastSaveTime on success, so changes made
        // while the save runs stay unsaved.
        pendingSaveTime = System.currentTimeMillis();
        // Started as a foreground service through ContextCompat, which calls startService below
        // Android O.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Ignores empty names and a repeat of the load already running. loadingName is set before the
     * service starts, and a deferred load of the same name is cancelled because it is being run
     * now.
     */
    final void startLoader(final String filename) {
        if (filename == null || filename.length() == 0 || filename.equals(loadingName)) return;
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        loadingName = filename;
        startService(intent);
        if (filename.equals(pendingLoadName)) pendingLoadName = "";
    }

    /**
     * A null map removes the filename's entry, a non-null map replaces it; empty or null filenames
     * are ignored.
     */
    public static void registerMap(final String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null) return;
        if (map != null) cacheMaps.put(filename, map);
        else cacheMaps.remove(filename);
    }

    /**
     * Returns null for an empty name, before any map was registered, or for a name that was never
     * registered or has been removed.
     */
    public static AudioCacheMap getMap(final String filename) {
        if (filename == null || filename.length() == 0 || cacheMaps == null) return null;
        else return cacheMaps.get(filename);
    }

    /**
     * Makes the map registered under filename current and records filename as currentFilename,
     * which is set last. With no registered map, a fresh empty map is registered and a load of the
     * file is started. Otherwise the registered map takes this service's listeners and, when
     * copyClearCache is set and it differs from the current map, has merge called with the current
     * map before replacing it.
     */
    final void switchCache(final String filename, final boolean copyClearCache) {
        AudioCacheMap map = getMap(filename);

        if (map == null) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            registerMap(filename, cacheMap);

            startLoader(filename);
        }
        else {
            map.deleteListener = deleteListener;
            map.statusListener = cacheStatusListener;
            if (copyClearCache && cacheMap != null && map != cacheMap) map.merge(cacheMap);
            cacheMap = map;
        }

        currentFilename = filename;
    }

    /**
     * Strictly greater: both times start at 0, so a new service reports no unsaved changes until
     * the first status change.
     */
    private boolean hasUnsavedChanges() { return lastChangeTime > lastSaveTime; }

    /**
     * The set is created lazily; adding a URI already present leaves it unchanged.
     */
    private void markQueued(final String key) {
        if (queuedDownloads == null) queuedDownloads = new ArraySet<>();
        queuedDownloads.add(key);
    }

    /**
     * Null-safe on both the set and the key; a null key is never reported as queued.
     */
    final boolean isQueued(final String key) {
        return queuedDownloads != null && key != null && queuedDownloads.contains(key);
    }

    /**
     * Plain download: no forced re-download, no autoplay and no autoplay intent.
     */
    public final boolean download(final String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * The content text and progress are left to callers: startDownload clears the text and the
     * progress handler sets the file name and byte counts.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already queued, or already cached with its file present (status
     * READY plus an ALREADY_IN_CACHE broadcast). A cached entry whose file is missing, or
     * overwriteAndRedownload, falls through to a new download. Returns false with no map, an empty
     * URI, or no network; otherwise queues a download and returns true.
     */
    public final boolean startDownload(final String fromUri, final boolean overwriteAndRedownload,
        final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isQueued(fromUri)) return true;

        if (cacheMap == null || fromUri == null || fromUri.length() == 0) return false;

        if (!overwriteAndRedownload && cacheMap.isCached(fromUri)) {
            String path = cacheMap.getFilePath(fromUri);
            boolean exists = new File(path).exists();

            if (exists) {
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, path);
                return true;
            }
        }

        if (NetworkChecker.isAvailable()) {
            // Goes into the foreground before the download is started; the count raised here is
            // lowered by the receivers when the download ends.
            showForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());

            cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

            File dir = new File(cacheMap.getCacheDirectory());
            // The result of mkdirs is ignored, so a directory that already exists does not stop
            // the download.
            dir.mkdirs();

            // The file name must be stored before getFilePath is read for TO_PATH, so the path
            // handed to the downloader includes it.
            String filename = cacheMap.createFileName(fromUri);
            cacheMap.setFileName(fromUri, filename);

            Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
            intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
            intent.putExtra("com.example.app.extra.TO_PATH", cacheMap.getFilePath(fromUri));
            intent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.example.app.extra.AUTOPLAY", autoplay);
            // Tags the download with the cache file current now. FileDownloaderReceiver compares
            // the tag with currentFilename when results come back, and sends the results of a
            // download whose cache file is no longer current to AudioCacheUpdater.
            intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) intent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplayIntent);

            // The OVERWRITE extra sent to the downloader is false in every case;
            // overwriteAndRedownload only decides whether the cached-file shortcut above is
            // skipped.
            final boolean deleteFirst = false;
            intent.putExtra("com.example.app.extra.OVERWRITE", deleteFirst);

            ArrayList<String> unacceptables = new ArrayList<>();
            unacceptables.add("text/html");
            intent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

            startService(intent);
            // Queued only after the service start call, and the URI stays queued until one of the
            // receivers sees its final broadcast.
            markQueued(fromUri);
        }
        else {
            return false;
        }

        return true;
    }

    /**
     * Returns false with no map, an empty URI, no network, or an entry that is not cached;
     * otherwise returns true even when the path is empty and nothing is done. An existing file is
     * deleted on a FileDeleteTask, and the entry is reset when the callback reports success. A
     * missing file resets the entry at once without a broadcast.
     */
    public final boolean deleteCached(final String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() == 0) return false;

        if (NetworkChecker.isAvailable() && cacheMap.isCached(fromUri)) {
            final String path = cacheMap.getFilePath(fromUri);

            if (path != null && path.length() > 0) {
                File file = new File(path);
                boolean exists = file.exists();

                if (exists) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                // Clearing retained and setting READY leaves the entry as if never
                                // downloaded; the status change also stamps lastChangeTime, so the
                                // next saveIfNeeded writes it out.
                                cacheMap.setRetained(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else {
                    cacheMap.setRetained(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * These accessors delegate to the current map and fall back to "", CacheItem.empty() or false
     * when there is none, as after onDestroy.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) return cacheMap.getCacheDirectory();
        else return "";
    }

    public final CacheItem getItem(final String itemUri) {
        if (cacheMap != null) return cacheMap.getItem(itemUri);
        else return CacheItem.empty();
    }

    public final boolean isPending(final String itemUri) {
        if (cacheMap != null) return cacheMap.isPending(itemUri);
        else return false;
    }

    public final boolean isCached(final String itemUri) {
        if (cacheMap != null) return cacheMap.isCached(itemUri);
        else return false;
    }

    public final void setRetained(final String itemUri, final boolean retained) {
        if (cacheMap != null) cacheMap.setRetained(itemUri, retained);
    }

    /**
     * Sets only the progress; setProgressStatus below changes progress and status in one call on
     * the map.
     */
    public final void setProgress2(final String itemUri, final int progress) {
        if (cacheMap != null) cacheMap.setProgress(itemUri, progress);
    }

    public final void setStatus(final String itemUri, final CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setStatus(itemUri, status);
    }

    public final void setProgressStatus(final String itemUri, final int progress, final CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setProgressAndStatus(itemUri, progress, status);
    }

    public final String getFilePath(final String itemUri) {
        if (cacheMap != null) return cacheMap.getFilePath(itemUri);
        else return "";
    }

    public final String getFileName(final String itemUri) {
        if (cacheMap != null) return cacheMap.getFileName(itemUri);
        else return "";
    }

    /**
     * Unregisters all receivers first, so no broadcast can reach this instance while it is torn
     * down, and resets the save and load names with them.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is nulled below, because it saves that map. The saver's result
        // is not received, since the saver receiver is already unregistered.
        saveIfNeeded();

        // Detached because the maps can stay in the static registry after this service is gone.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // Detaches only listeners that belong to this instance, so a map whose listeners were set
        // by something else keeps them.
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                if (map.statusListener == cacheStatusListener) map.statusListener = null;
                if (map.deleteListener == deleteListener) map.deleteListener = null;
            }
        }

        // Accessors called after this point use their fallback values.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind gets a new ServiceBinder holding this service.
     */
    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    /**
     * Each AudioCache broadcast below adds CATEGORY_DEFAULT and reuses the FROM_URI, TO_PATH,
     * FILENAME or FILE extra names, so listeners read results the same way as downloader results.
     */
    final void broadcastDownloaded(final String fromUri, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String fromUri, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra and no message, used when no detail is available;
     * broadcastErrorMessage carries the URI and the text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String uri, final String error) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.example.app.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Records a "notfound_" flag for the filename in this service's private preferences; apply
     * writes asynchronously. Empty or null filenames are ignored.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename == null || filename.length() == 0) return;

        SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor edit = prefs.edit();
        if (edit == null) return;

        edit.putBoolean("notfound_" + filename, true);
        edit.apply();
    }

    /**
     * Handles reports from AudioCacheUpdater, which records downloads in a cache file that is no
     * longer current. The URI arrives in the KEY extra and the path in PATH, and empty keys are
     * ignored. Only SAVED broadcasts DOWNLOADED; CANCELLED and ERROR only do queue and foreground
     * bookkeeping.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.app.extra.KEY");
                if (fromUri == null || fromUri.length() == 0) return;
                final String path = intent.getStringExtra("com.example.app.extra.PATH");

                final boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);

                if (autoplay) {
                    final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            // A cancelled PendingIntent is ignored, so a missing autoplay target
                            // does not stop the bookkeeping below.
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) { }
                    }
                }

                // Only a URI this service queued lowers the foreground count; others are just
                // announced as downloaded.
                if (isQueued(fromUri)) {
                    if (queuedDownloads != null) {
                        queuedDownloads.remove(fromUri);
                        if (queuedDownloads.isEmpty()) queuedDownloads = null;
                    }

                    broadcastDownloaded(fromUri, path);

                    // Clamping at zero keeps extra decrements from going negative. At zero,
                    // unsaved changes are saved first, then stopForeground(true) also removes the
                    // notification.
                    activeForegroundCount--;
                    if (activeForegroundCount <= 0) {
                        activeForegroundCount = 0;
                        saveIfNeeded();
                        stopForeground(true);
                    }
                }
                else {
                    broadcastDownloaded(fromUri, path);
                }
            }
            else if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.app.extra.KEY");
                if (fromUri == null || fromUri.length() == 0) return;
                if (isQueued(fromUri)) {
                    if (queuedDownloads != null) {
                        queuedDownloads.remove(fromUri);
                        if (queuedDownloads.isEmpty()) queuedDownloads = null;
                    }

                    activeForegroundCount--;
                    if (activeForegroundCount <= 0) {
                        activeForegroundCount = 0;
                        saveIfNeeded();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.app.extra.KEY");
                if (fromUri == null || fromUri.length() == 0) return;
                if (isQueued(fromUri)) {
                    if (queuedDownloads != null) {
                        queuedDownloads.remove(fromUri);
                        if (queuedDownloads.isEmpty()) queuedDownloads = null;
                    }

                    activeForegroundCount--;
                    if (activeForegroundCount <= 0) {
                        activeForegroundCount = 0;
                        saveIfNeeded();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. A result counts for this service when it was tagged with
     * currentFilename, or when the current map still has the URI pending. Results that match
     * neither are ignored, except DOWNLOADED, which is also forwarded to AudioCacheUpdater
     * whenever the tag names another cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
            // Read before the action checks because every branch uses it; a missing tag never
            // counts as this cache.
            boolean isForThisCache = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) return;

                // Skips downloads tagged for another cache file unless the current map is waiting
                // for the same URI.
                if (!isForThisCache && !cacheMap.isPending(fromUri)) return;

                final String path = intent.getStringExtra("com.example.app.extra.TO_PATH");

                cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                // Queues the URI here too, so its final DOWNLOADED, CANCELLED or ERROR broadcast
                // goes through the queued bookkeeping.
                markQueued(fromUri);

                Intent i = new Intent();
                i.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.example.app.extra.FROM_URI", fromUri);
                i.putExtra("com.example.app.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(i);
            }

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) return;

                if (isForThisCache || cacheMap.isPending(fromUri)) {
                    final String path = intent.getStringExtra("com.example.app.extra.TO_PATH");

                    // Marks the downloaded file as retained; deleteCached clears this again.
                    cacheMap.setRetained(fromUri, true); // retain

                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    final boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);

                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Decided before the URI is removed from the queue below, since after removal
                    // isQueued would be false.
                    boolean decrementCount = isForThisCache || isQueued(fromUri);

                    if (queuedDownloads != null) {
                        queuedDownloads.remove(fromUri);
                        if (queuedDownloads.isEmpty()) queuedDownloads = null;
                    }

                    // Broadcast after the queue is updated, so a listener that checks isQueued in
                    // response sees the URI as no longer queued.
                    broadcastDownloaded(fromUri, path);

                    if (decrementCount) {
                        activeForegroundCount--;
                        if (activeForegroundCount <= 0) {
                            activeForegroundCount = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }

                // A download that belongs to another cache file is recorded there by the updater
                if (!isForThisCache) {
                    final String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                    // A download with a tag, URI and path is needed to record it in the other
                    // cache file; otherwise nothing is forwarded.
                    if (audioCacheFilename == null || audioCacheFilename.isEmpty()) return;
                    if (fromUri == null || fromUri.isEmpty()) return;
                    if (path == null || path.isEmpty()) return;

                    // Copies every extra of the downloader broadcast, then sets the cache
                    // filename, KEY and PATH. AudioCacheUpdaterReceiver later reads those same
                    // KEY, PATH and AUTOPLAY extras, and the count is also raised in the
                    // DOWNLOADED branch above when the current map has the URI pending.
                    Intent i = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED",
                        null, getApplicationContext(), AudioCacheUpdater.class);

                    if (intent != null) {
                        i.putExtras(intent.getExtras());
                    }

                    i.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                    i.putExtra("com.example.app.extra.KEY", fromUri);
                    i.putExtra("com.example.app.extra.PATH", path);
                    ContextCompat.startForegroundService(
                        AudioCacheService.this, i);
                }
            }
            else if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) return;

                if (!isForThisCache && !cacheMap.isPending(fromUri)) return;

                // Missing byte counts default to 0.
                final long since = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0L);
                final long total = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0L);

                String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                String filename = "";
                // Shows only the last path segment. Example: "/files/audio/a.mp3" becomes "a.mp3";
                // a path with only backslashes splits on the last one, a path with no separator is
                // shown whole, and a null path shows empty text.
                if (path != null) {
                    int sep = path.lastIndexOf('/');
                    if (sep < 0) sep = path.lastIndexOf('\\');
                    if (sep >= 0)
                        filename = path.substring(sep + 1);
                    else
                        filename = path;
                }

                Notification notification = getNotificationBuilder()
                    .setContentText(filename)
                    .setProgress((int)total, (int)since, false)
                    .build();

                // Uses the same id as startForeground, so the foreground notification is updated
                // in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            else if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) return;

                if (!isForThisCache && !cacheMap.isPending(fromUri)) return;

                // The status is set before the queue update, so the STATUS_CHANGE broadcast goes
                // out while the URI is still queued.
                cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                if (isForThisCache || isQueued(fromUri)) {
                    if (queuedDownloads != null) {
                        queuedDownloads.remove(fromUri);
                        if (queuedDownloads.isEmpty()) queuedDownloads = null;
                    }

                    activeForegroundCount--;
                    if (activeForegroundCount <= 0) {
                        activeForegroundCount = 0;
                        saveIfNeeded();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) return;

                if (!isForThisCache && !cacheMap.isPending(fromUri)) return;

                cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                // A non-empty message is forwarded with the URI; otherwise the generic error
                // without a file is sent.
                String error = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Intent i = new Intent();
                    i.setAction("com.example.app.AudioCache.broadcast.ERROR");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.example.app.extra.FILE", fromUri);
                    i.putExtra("com.example.app.extra.ERROR_MESSAGE", error);
                    broadcastManager.sendBroadcast(i);
                }
                else {
                    broadcastError();
                }

                if (isForThisCache || isQueued(fromUri)) {
                    if (queuedDownloads != null) {
                        queuedDownloads.remove(fromUri);
                        if (queuedDownloads.isEmpty()) queuedDownloads = null;
                    }

                    activeForegroundCount--;
                    if (activeForegroundCount <= 0) {
                        activeForegroundCount = 0;
                        saveIfNeeded();
                        stopForeground(true);
                    }
                }
            }
        }
    }


    /**
     * Handles AudioCacheSaver results. Only a result for the save named in pendingSaveName is
     * accepted; results of a save that was replaced are dropped. Each accepted outcome clears
     * pendingSaveName and then starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename == null || !filename.equals(pendingSaveName)) return;

                // Marks everything changed before the save started as saved.
                lastSaveTime = pendingSaveTime;

                Intent i = new Intent();
                i.setAction("com.example.app.AudioCache.broadcast.SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.example.app.extra.FILENAME", filename);
                // The SAVED broadcast carries the filename so listeners can tell which cache file
                // was written.
                broadcastManager.sendBroadcast(i);

                // Cleared before the deferred load starts, so a save requested by that load's
                // results is not refused as a duplicate.
                pendingSaveName = "";

                if (pendingLoadName != null && pendingLoadName.length() > 0) {
                    // startLoader itself clears pendingLoadName when it starts the same name; the
                    // assignment after it covers a load that startLoader refused.
                    startLoader(pendingLoadName);
                    pendingLoadName = "";
                }
            }
            else if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename == null || !filename.equals(pendingSaveName)) return;

                // Cancellation leaves lastSaveTime unchanged, so the changes stay unsaved for the
                // next saveIfNeeded.
                broadcastCancelled(filename);
                
                pendingSaveName = "";

                if (pendingLoadName != null && pendingLoadName.length() > 0) {
                    startLoader(pendingLoadName);
                    pendingLoadName = "";
                }
            }
            else if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename == null || !filename.equals(pendingSaveName)) return;

                // A failed save also leaves lastSaveTime unchanged, and sends the generic error
                // without the filename.
                broadcastError();

                pendingSaveName = "";

                if (pendingLoadName != null && pendingLoadName.length() > 0) {
                    startLoader(pendingLoadName);
                    pendingLoadName = "";
                }
            }
        }
    }


    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE loads fold another cache file into the
     * current one and delete that file. Plain loads are applied only for the current cache file
     * and the load named in loadingName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename == null || filename.length() == 0) return;
                // Defaults to a plain load when the extra is absent.
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    // Merge the loaded map into the current one, then drop the loaded file
                    boolean deleted = false;
                    // Only a file other than the current one is merged, and only when a map is
                    // registered under its name.
                    if (!filename.equals(currentFilename)) {
                        AudioCacheMap map = getMap(filename);
                        if (map != null) {
                            map.deleteListener = deleteListener;
                            map.statusListener = cacheStatusListener;
                            // The loaded map has merge called with the current map, then becomes
                            // current and is registered under currentFilename, so it takes over
                            // the current name.
                            if (map != cacheMap && cacheMap != null) map.merge(cacheMap);
                            cacheMap = map;
                            registerMap(currentFilename, cacheMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the delete runs on a FileDeleteTask and its result is
                            // ignored.
                            File file = AudioCacheService.this.getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            final boolean exists = file.exists();
                            if (exists) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) { }
                                }).execute(path);
                            }
                            // The merged file is flagged as not found and removed from the
                            // registry, so getMap no longer returns it.
                            markNotFound(AudioCacheService.this, filename);

                            if (filename != null && filename.length() > 0 && cacheMaps != null) cacheMaps.remove(filename);

                            deleted = true;
                        }
                    }
                    if (deleted) {
                        // Stamped so the merged state counts as unsaved and is written by the next
                        // saveIfNeeded.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    return;
                }
                else {
                    // A non-merge load is applied only if it is still for the current cache file.
                    // Otherwise it is ignored and loadingName is cleared if it names this file.
                    if (filename.equals(currentFilename)) {
                        // Re-binds to the map registered under the current name, with
                        // copyClearCache set, and cancels a deferred load of the same name.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadName)) pendingLoadName = "";
                    }
                    else {
                        if (filename.equals(loadingName)) loadingName = "";
                        return;
                    }
                }

                // A finished load counts as a change, so the next saveIfNeeded writes the loaded
                // state back.
                lastChangeTime = System.currentTimeMillis();
                
                broadcastLoaded(filename);

                // Cleared last, so a new load of the same name is accepted only after this result
                // has been applied.
                loadingName = "";
            }
            else if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                // Only the load in progress is reported as cancelled; the current map is left as
                // it was.
                if (filename == null || !filename.equals(loadingName)) return;

                broadcastCancelled(filename);

                loadingName = "";
            }
            else if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    // For a merge load the missing file is only flagged in preferences; no error
                    // is broadcast and loadingName is left unchanged.
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename == null || !filename.equals(loadingName)) return;

                    broadcastError();

                    loadingName = "";
                }
            }
            else if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) { // Nothing to do if an error occurred
                }
                else {
                    // A failed plain load for the running file sends the generic error and frees
                    // loadingName for a retry.
                    if (filename == null || !filename.equals(loadingName)) return;

                    broadcastError();

                    loadingName = "";
                }
            }
        }
    }

}
