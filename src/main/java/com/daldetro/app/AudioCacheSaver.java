/*
 * Runs one intent at a time on the IntentService worker. Because the map's save is synchronized,
 * setters on other threads wait until the whole map is written, and the outcome is told only by
 * the suffix of the broadcast action.
 */
package com.daldetro.app;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's private file of that
 * name, in the foreground, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Kept apart from the download notification, which AudioCacheService holds meanwhile.
     */
    static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that keeps a service writing a cache file in the foreground.
     */
    static Notification notification(final Context context) {
        // Built on the audio_cache channel and ongoing, so it cannot be swiped away while a write
        // runs; AudioCacheUpdater shows the same notification.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .build();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;
        // Entered before any work, so the service stays in the foreground for the whole write.
        startForeground(NOTIFICATION_ID, notification(this));

        final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        // When no map is registered under the name, the result stays ERROR and the file is not
        // touched.
        if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        final Intent i = new Intent("com.example.app.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.app.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        // Passing true also removes the notification.
        stopForeground(true);
    }
}
