/*
 * Tests AudioCacheService downloads against a local HTTP server. The server echoes the path and
 * Accept header into the body, labels .html paths as HTML, answers 404 for /missing, and for /slow
 * sends a first chunk and then blocks on a latch. Tests send DOWNLOAD intents through Host and
 * check the broadcasts, file content, item status and foreground notification. They also check
 * that destroying the FileDownloader service cancels a running download and removes its files.
 */
package com.daldetro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static final String BROADCAST = "com.example.app.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.app.extra.";

    /**
     * Holds the /slow response open after its first chunk until counted down; tearDown counts it
     * down so the handler thread is released.
     */
    private final CountDownLatch slowBody = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // The body names the path and the request's Accept header, letting a test check both
            // what was fetched and what type was asked for.
            final byte[] body = ("body of " + path + " for " + exchange.getRequestHeaders().getFirst("Accept")).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 makes the server send the body chunked, so /slow can send part of it
            // now and the rest later.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/slow") ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                if (path.startsWith("/slow")) {
                    out.flush();
                    slowBody.await();
                    out.write(new byte[100000]);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new Host(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR");
        service = host.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        slowBody.countDown();
        host.close();
        server.stop(0);
    }

    /**
     * AUTOPLAY is true only when an autoplay intent is given.
     */
    private void download(final String uri, final PendingIntent autoplayIntent) {
        host.start(host.cacheAction("DOWNLOAD")
            .putExtra(EXTRA + "FROM_URI", uri)
            .putExtra(EXTRA + "AUTOPLAY", autoplayIntent != null)
            .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent));
    }

    @Test
    public void downloadsIntoCacheThenAnswersAlreadyInCache() throws IOException {
        // Same file name under two paths: the service must give them different cache file names,
        // checked below.
        final String first = base + "/music/first.mp3";
        final String second = base + "/other/first.mp3";
        download(first, null);
        download(second, null);

        for (String uri : new String[] { first, second }) {
            final Intent downloaded = host.await(BROADCAST + "DOWNLOADED");
            assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
            final File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
            assertEquals(service.getCacheDirectory(), file.getParent());
            assertArrayEquals(("body of " + uri.substring(base.length()) + " for audio/*").getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
            assertTrue(service.isCached(uri));
        }
        assertFalse(service.getFileName(first).equals(service.getFileName(second)));
        // The downloads ran in the foreground under the audio download notification, and
        // foreground was stopped once they finished.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());

        download(first, null);
        // A second request for a cached uri answers ALREADY_IN_CACHE with the path already
        // recorded.
        assertEquals(service.getFilePath(first), host.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void autoplayIntentIsSentOnceDownloaded() {
        // Immutable broadcast PendingIntent; once the download ends it must be the first broadcast
        // intent the app sent.
        final PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("com.daldetro.app.test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        download(base + "/play.mp3", play);

        host.await(BROADCAST + "DOWNLOADED");
        assertEquals("com.daldetro.app.test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void unacceptableTypeAndHttpErrorEndInError() {
        // An HTML content type is refused and a 404 fails; each ends in an error broadcast naming
        // the uri, status ERROR, and no file at its path.
        for (String uri : new String[] { base + "/page.html", base + "/missing.mp3" }) {
            download(uri, null);
            final Intent error = host.await(BROADCAST + "ERROR");
            assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").endsWith(" for " + uri));
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadRunningWhenDownloaderStopsIsCancelled() {
        final String uri = base + "/slow.mp3";
        download(uri, null);
        host.await(BROADCAST + "DOWNLOADING");
        final NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the progress notification shows some progress for slow.mp3, so the first
        // chunk was read and the download is still running.
        host.await(() -> {
            final Notification progress = shadowOf(manager).getNotification(R.id.audio_download_notification);
            return progress != null && progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0
                && "slow.mp3".equals(String.valueOf(progress.extras.getCharSequence(Notification.EXTRA_TEXT)));
        });

        // The downloader is destroyed before the rest of the body is released, so the download
        // must end CANCELLED and leave neither the file nor its .part file.
        host.destroy(FileDownloader.class);
        slowBody.countDown();

        host.await(() -> service.getItem(uri).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(new File(service.getFilePath(uri) + ".part").exists());
    }
}
