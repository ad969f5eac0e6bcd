/*
 * Tests AudioCacheService under Robolectric through a Host, which binds the service directly and
 * collects its status-change, deleted and error broadcasts. Each test drives the service with
 * direct calls or start intents. It then lets Host pump the main looper until the expected
 * broadcast arrives, and checks the cache map and the files on disk. setUp builds a fresh Host and
 * bound service for every test, and tearDown destroys the services so no instance carries into the
 * next test.
 */
package com.daldetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The service's broadcast actions and intent extras are these prefixes plus a suffix; Host
     * only records a broadcast whose full action it was given.
     */
    private static final String BROADCAST = "com.example.app.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.app.extra.";
    private static final String A = "https://example.com/a.mp3";
    private static final String B = "https://example.com/b.mp3";

    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() {
        host = new Host(BROADCAST + "STATUS_CHANGE", BROADCAST + "DELETED", BROADCAST + "ERROR");
        service = host.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Makes uri look cached: it gets a file name from the map, is marked retained and gets an
     * empty file at its path. isCached and deletion then have a real file to act on; createNewFile
     * returns false, failing the test, if the file already exists.
     */
    private File cachedFile(final String uri) throws IOException {
        service.cacheMap.setFileName(uri, service.cacheMap.createFileName(uri));
        service.setRetained(uri, true);
        final File file = new File(service.getFilePath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void startCreatesNotificationChannel() {
        host.start(host.cacheAction("START"));
        final NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
    }

    @Test
    public void statusChangesAreBroadcastAndAnswered() {
        // Two changes queue two broadcasts; await takes the first matching one each time, so they
        // are checked in the order sent.
        service.setStatus(A, CacheItem.Status.QUEUED);
        service.setProgressStatus(B, 100, CacheItem.Status.DOWNLOADED);

        Intent change = host.await(BROADCAST + "STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(A, change.getStringExtra(EXTRA + "FILE"));
        change = host.await(BROADCAST + "STATUS_CHANGE");
        assertEquals("DOWNLOADED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(B, change.getStringExtra(EXTRA + "FILE"));

        assertTrue(service.isPending(A));
        assertFalse(service.isPending(B));
        assertEquals(100, service.getItem(B).progress);
        // A DOWNLOADED status with full progress alone does not make B cached; isCached turns true
        // only once B is retained.
        assertFalse(service.isCached(B));
        service.setRetained(B, true);
        assertTrue(service.isCached(B));
        // An unknown uri yields an item with status READY rather than null.
        assertEquals(CacheItem.Status.READY, service.getItem("https://example.com/unknown").status);
    }

    @Test
    public void deleteRemovesCachedFile() throws IOException {
        final File file = cachedFile(A);

        // An empty FROM_URI must delete nothing; pump runs the posted work so the test can see the
        // file survived.
        host.start(host.cacheAction("DELETE").putExtra(EXTRA + "FROM_URI", ""));
        host.pump();
        assertTrue(file.exists());

        host.start(host.cacheAction("DELETE").putExtra(EXTRA + "FROM_URI", A));
        final Intent deleted = host.await(BROADCAST + "DELETED");

        assertEquals(A, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(A));
    }

    @Test
    public void mapOverCapacityEvictsEldestAndDeletesItsFile() throws IOException {
        final File file = cachedFile(A);
        final File undeletable = cachedFile(B);
        // B's file is replaced by a directory with content, so that deleting B's path later fails.
        undeletable.delete();
        assertTrue(new File(undeletable, "inside").mkdirs());

        // A and B plus capacity minus one more entries make one over capacity, so the eldest, A,
        // is evicted, its file deleted and a DELETED broadcast names it.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity() - 1; i++) service.setStatus("https://example.com/" + i, CacheItem.Status.READY);

        final Intent deleted = host.await(BROADCAST + "DELETED");
        assertEquals(A, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(A));

        // One more entry evicts B, whose path is now a non-empty directory; the delete fails and
        // the error broadcast carries the unable_to_delete_file message with that path.
        service.setStatus("https://example.com/beyond", CacheItem.Status.READY);
        final Intent error = host.await(BROADCAST + "ERROR");
        assertEquals(B, error.getStringExtra(EXTRA + "FILE"));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, undeletable.getPath()),
            error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void downloadWithoutNetworkReturnsFalse() {
        // With no active network the download must be refused at once.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertFalse(service.download(A));
        assertFalse(service.isPending(A));
        // No foreground notification and, after pumping, no error broadcast: the refusal is silent
        // and leaves nothing pending.
        assertNull(shadowOf(service).getLastForegroundNotification());
        host.pump();
        assertFalse(host.hasReceived(BROADCAST + "ERROR"));
    }
}
