/*
 * A task is created per file and executed with its path; the callback, if one was given, receives
 * whether File.delete succeeded.
 */
package com.daldetro.app;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on the main thread.
 */
@SuppressWarnings("deprecation")
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used, and delete returns false when the file is missing or cannot
        // be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // Runs on the main thread; with a null callback the result is dropped.
        if (callback != null) callback.onResult(success);
    }
}
