/*
 * Tests how AudioCacheService saves, loads, switches and merges the cache files it keeps in app
 * file storage. setUp clears the registered maps for every file name used here so no map from an
 * earlier test can answer. Host collects the saved, loaded, error and downloaded broadcasts. The
 * tests switch the service to a named file, change items, then check what is written or read back.
 * One of them checks that a download finishing after a switch is recorded in the file that was
 * current when it started.
 */
package com.daldetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {

    private static final String BROADCAST = "com.example.app.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.app.extra.";
    private static final String A = "https://example.com/a.mp3";
    private static final String B = "https://example.com/b.mp3";

    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() {
        // registerMap with null for each name used below, so each test starts with no map held in
        // the static registry for these files.
        for (String name : new String[] { "a", "b", "cur", "old" }) AudioCacheService.registerMap(name, null);
        host = new Host(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR", BROADCAST + "DOWNLOADED");
        service = host.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Switches to a cache file that does not exist yet and sets two items in it.
     */
    private void switchToNewCacheWithTwoItems(final String filename) {
        // A file that does not exist yet gives an error broadcast; awaiting it also removes it
        // from those received, so later awaits for ERROR see only new ones.
        service.switchCache(filename, false);
        host.await(BROADCAST + "ERROR");
        service.setStatus(A, CacheItem.Status.DOWNLOADED);
        // A is retained so it counts as cached; B has only an ERROR status, which lets the load
        // test check that statuses survive a save.
        service.setRetained(A, true);
        service.setStatus(B, CacheItem.Status.ERROR);
    }

    @Test
    public void saveWritesCurrentFileUnlessUnchanged() {
        switchToNewCacheWithTwoItems("a");

        host.start(host.cacheAction("SAVE_CACHE"));
        assertEquals("a", host.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        final File file = host.app.getFileStreamPath("a");
        assertTrue(file.exists());

        // The first save went through a started service that pump ran. With ONLY_IF_CHANGED and
        // nothing changed since then, peekNextStartedService is null, showing no service was asked
        // to start.
        host.start(host.cacheAction("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void loadBringsSavedItemsBackAndMissingFileIsAnError() {
        switchToNewCacheWithTwoItems("a");
        host.start(host.cacheAction("SAVE_CACHE"));
        host.await(BROADCAST + "SAVED");
        // Destroying the service and clearing "a" from the registry makes the next switchCache
        // read the file instead of reusing the map held in memory.
        host.close();
        AudioCacheService.registerMap("a", null);
        service = host.bind(AudioCacheService.class);

        service.switchCache("a", false);
        assertEquals("a", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(A));
        assertEquals(CacheItem.Status.ERROR, service.getItem(B).status);

        // LOAD_CACHE reloads the current file, and A is still cached afterwards.
        host.start(host.cacheAction("LOAD_CACHE"));
        host.await(BROADCAST + "LOADED");
        assertTrue(service.isCached(A));

        // Switching to a missing file broadcasts an error and leaves a current map without A.
        service.switchCache("missing", false);
        host.await(BROADCAST + "ERROR");
        assertFalse(service.isCached(A));
    }

    @Test
    public void downloadFinishingAfterSwitchIsRecordedInItsCacheFile() throws IOException {
        // Local server on a port the system picks, serving three bytes as audio/ogg so the
        // download succeeds without an outside network.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, 3);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[] { 1, 2, 3 });
            }
        });
        server.start();
        final String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.ogg";
        try {
            service.switchCache("a", false);
            assertTrue(service.download(uri));
            // Switching away right after the download starts means its result must go to file "a",
            // not to the map of "b" that is now current.
            service.switchCache("b", false);

            final Intent downloaded = host.await(BROADCAST + "DOWNLOADED");
            assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
            assertFalse(service.isCached(uri));

            // A separate map loaded from file "a" shows what was written there: the uri is cached
            // as DOWNLOADED, its path equals the broadcast TO_PATH, and the file exists.
            final AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            saved.load(host.app.getFileStreamPath("a"));
            assertTrue(saved.isCached(uri));
            assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(uri).status);
            assertEquals(downloaded.getStringExtra(EXTRA + "TO_PATH"), saved.getFilePath(uri));
            assertTrue(new File(saved.getFilePath(uri)).exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void mergeAndDeleteJoinsOtherFileIntoCurrent() throws IOException {
        final String z = "https://example.com/z.mp3";
        // old has A only as READY, B retained with its own file name, and z downloaded; current
        // "cur" has A retained and B cancelled.
        final AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        old.setStatus(A, CacheItem.Status.READY);
        old.setRetained(B, true);
        old.setFileName(B, "b-old.mp3");
        old.setStatus(z, CacheItem.Status.DOWNLOADED);
        old.save(host.app.getFileStreamPath("old"));
        service.switchCache("cur", false);
        host.await(BROADCAST + "ERROR");
        service.setRetained(A, true);
        service.setStatus(B, CacheItem.Status.CANCELLED);

        // AudioCacheLoader with MERGE_AND_DELETE merges "old" into the current map rather than
        // replacing it. A stays cached from cur, B takes old's retained flag and file name, z
        // arrives, and old's map and file go away.
        host.start(new Intent(host.app, AudioCacheLoader.class)
            .putExtra(EXTRA + "FILENAME", "old")
            .putExtra(EXTRA + "MERGE_AND_DELETE", true));

        assertEquals("old", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(A));
        assertTrue(service.isCached(B));
        assertEquals("b-old.mp3", service.getFileName(B));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(z).status);
        // Identity check: the very same map object stays registered under "cur".
        assertTrue(AudioCacheService.getMap("cur") == service.cacheMap);
        assertNull(AudioCacheService.getMap("old"));
        // The file of "old" may be deleted after LOADED is sent, so it is waited for.
        host.await(() -> !host.app.getFileStreamPath("old").exists());
    }
}
