/*
 * Runs on the IntentService worker in the foreground, reusing AudioCacheSaver's notification id
 * and notification. Updating a registered map changes its live entries and fires its status
 * listener; otherwise the change exists only in the saved file.
 */
package com.daldetro.app;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: KEY becomes
 * downloaded and retained, with its file at PATH, in the map registered under AUDIO_CACHE_FILENAME
 * (else in that file as read from disk), and the file is saved. Broadcasts SAVED with KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Any other action is ignored without a broadcast.
        if (intent == null || !"com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));

        final String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.app.extra.KEY");
        final String path = intent.getStringExtra("com.example.app.extra.PATH");
        Intent i = new Intent("com.example.app.AudioCacheUpdater.broadcast.ERROR");
        try {
            final File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getMap(filename);
            // With no registered map, a fresh one starts from the file when it exists, or else
            // empty, and save then creates the file.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                if (file.exists()) map.load(file);
            }
            // Only the last name of PATH is kept, because the map joins file names to its cache
            // directory; a null PATH throws and ends in ERROR.
            map.setFileName(key, new File(path).getName());
            map.setRetained(key, true);
            // Status is set last, so a status listener already sees the file name and the retained
            // flag.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(file);

            // Reached only after save succeeded; if save fails, a registered map keeps the
            // in-memory change while ERROR is sent.
            i = new Intent("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            i.putExtra("com.example.app.extra.PATH", path);
            i.putExtra("com.example.app.extra.AUTOPLAY", intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false));
            final Parcelable autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
            i.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplayIntent);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.app.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        stopForeground(true);
    }
}
