/*
 * Runs on the IntentService worker thread, one intent at a time, and the outcome is told by the
 * suffix of the broadcast action alone.
 */
package com.daldetro.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new map, registers it with AudioCacheService
 * under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and
 * MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored and nothing is broadcast.
        if (intent == null) return;
        final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        String result = "ERROR";
        try {
            final File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            }
            else {
                // The new map has no delete listener, so entries evicted while loading a file
                // longer than the capacity go unreported, though their retained files are still
                // deleted.
                final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                map.load(file);
                AudioCacheService.registerMap(filename, map);
                result = "LOADED";
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        final Intent i = new Intent("com.example.app.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.app.extra.FILENAME", filename);
        // Passed through unchanged for the receiver; this service does nothing else with it.
        i.putExtra("com.example.app.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
