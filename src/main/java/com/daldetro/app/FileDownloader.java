/*
 * Every outcome leaves as a local broadcast whose action ends in ERROR, DOWNLOADED, DOWNLOADING,
 * PROGRESS or CANCELLED, echoing the request's URI, path, cache file name and autoplay extras. A
 * full run sends DOWNLOADING, then throttled PROGRESS, a final PROGRESS and DOWNLOADED, while an
 * early failure sends ERROR alone.
 */
package com.daldetro.app;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one intent at a time, and reports each step as a local
 * broadcast that carries back the extras AudioCacheService reads. The body is written to a
 * ".part" file beside TO_PATH that takes its name once complete, so TO_PATH only ever holds a whole
 * file. A download still running when the service is destroyed ends in CANCELLED.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST = "com.example.app.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.app.extra.";
    /**
     * PROGRESS goes out at most once per 250 ms while reading, plus once more after the last
     * chunk.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Volatile because onDestroy sets it on the main thread while the worker thread reads it in
     * the copy loop.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy, so the loop sees it at its next chunk.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        if (fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) {
            broadcast(intent, "ERROR", "No URI or path to download");
            return;
        }

        final File target = new File(toPath);
        // An existing target without OVERWRITE counts as finished, and DOWNLOADED is sent without
        // any request.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }

        final File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            // A connect over 15 s or a read stalled over 30 s throws SocketTimeoutException, which
            // ends in ERROR.
            connection.setReadTimeout(30000);
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);

            final int code = connection.getResponseCode();
            // Any status outside 200 to 299 becomes an ERROR carrying the code.
            if (code < 200 || code > 299) {
                broadcast(intent, "ERROR", "HTTP " + code + " for " + fromUri);
                return;
            }
            final String type = mimeType(connection.getContentType());
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Compared exactly with the normalized type, so list entries must be lower case
            // without parameters; with no Content-Type the type is empty.
            if (unacceptable != null && unacceptable.contains(type)) {
                broadcast(intent, "ERROR", "Unacceptable content type " + type + " for " + fromUri);
                return;
            }

            broadcast(intent, "DOWNLOADING", null);
            // This is -1 when the server gives no length, and it is sent as is in TOTAL_BYTES.
            final long total = connection.getContentLengthLong();
            long received = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked after each read, so the chunk in hand is dropped; a read blocked on
                    // the network first waits for data or the read timeout.
                    if (cancelled) break;
                    out.write(buffer, 0, n);
                    received += n;
                    final long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always reports.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcastProgress(intent, received, total);
                    }
                }
            }
            if (cancelled) {
                // The partial file is removed and the target is left as it was.
                part.delete();
                broadcast(intent, "CANCELLED", null);
                return;
            }
            // Sent even when the last chunk fell inside the interval, so receivers always see the
            // final count.
            broadcastProgress(intent, received, total);
            if (!part.renameTo(target)) throw new IOException("Unable to write " + toPath);
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException | RuntimeException e) {
            // Covers a failed rename and runtime failures such as the ClassCastException from a
            // non-HTTP URL; the part file is removed in every case.
            part.delete();
            broadcast(intent, "ERROR", e.toString());
        } finally {
            // Runs on every return after the connection opened, the early ERROR ones included.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The type and subtype of a Content-Type header, lower case, without its parameters.
     */
    private static String mimeType(final String contentType) {
        if (contentType == null) return "";
        final int semicolon = contentType.indexOf(';');
        // Example: Audio/MPEG; charset=x gives audio/mpeg; ROOT keeps the lower-casing independent
        // of the device locale.
        return (semicolon < 0 ? contentType : contentType.substring(0, semicolon)).trim().toLowerCase(Locale.ROOT);
    }

    private void broadcastProgress(final Intent request, final long received, final long total) {
        final Intent intent = result(request, "PROGRESS");
        intent.putExtra(EXTRA + "PROGRESS_BYTES", received);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(final Intent request, final String result, final String errorMessage) {
        final Intent intent = result(request, result);
        if (errorMessage != null) intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * AUTOPLAY defaults to false, and AUTOPLAY_INTENT is added only when the request has one.
     */
    private static Intent result(final Intent request, final String result) {
        final Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        final Parcelable autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null) intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        return intent;
    }
}
