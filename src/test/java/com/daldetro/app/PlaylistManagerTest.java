/*
 * Tests the SAVE, LOAD, EXPAND and CANCEL actions of
 * Audioplayer_1606804699_874e816f4d_PlaylistManager and its static status queries. The manager
 * keeps a static current playlist, which setUp clears. It persists its status in shared
 * preferences, where readStatus and the is... queries read it back. Actions go through Host as
 * explicit start intents carrying FILENAME, and outcomes are checked from the loaded, not-loaded,
 * expanded, saved and error broadcasts and their STATUS extra.
 */
package com.daldetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PREFIX = Audioplayer_1606804699_874e816f4d_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.sampleuser.app.PlaylistManager.extra.";

    private Host host;

    @Before
    public void setUp() {
        host = new Host(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
        // The current playlist is static and outlives a test, so it is cleared before each one.
        Audioplayer_1606804699_874e816f4d_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Explicit intent for the manager with the action prefix, a name and FILENAME; Host.start
     * needs the component to find the service.
     */
    private Intent action(final String name, final String filename) {
        return new Intent(PREFIX + "action." + name, null, host.app, Audioplayer_1606804699_874e816f4d_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * One-track playlist with id "id-1" and title "Evening", built through the expander and used
     * as the current or saved playlist.
     */
    private static Playlist playlist() {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id-1", "evening");
        expander.title = "Evening";
        return expander.expand(new String[] { "f.mp3" }, new String[] { "F" }, new String[] { "d" }, new String[] { "audio" }).getPlaylist();
    }

    private String status(final Intent intent) {
        return intent.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void saveWritesCurrentPlaylistOrFails() {
        // With a current playlist SAVE writes file "p"; once it is cleared SAVE answers
        // ERROR_SAVING on the error broadcast.
        Audioplayer_1606804699_874e816f4d_PlaylistManager.setCurrentPlaylist(playlist());
        host.start(action("SAVE", "p"));
        assertEquals("p", host.await(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.app.getFileStreamPath("p").exists());

        Audioplayer_1606804699_874e816f4d_PlaylistManager.setCurrentPlaylist(null);
        host.start(action("SAVE", "p"));
        assertEquals("ERROR_SAVING", status(host.await(PREFIX + "broadcast.ERROR")));
    }

    @Test
    public void loadAnswersFreshStaleNotFoundOrError() throws Exception {
        // Saved through PlaylistLoader, then loaded with the intent the manager itself builds.
        new Playlist.PlaylistLoader(playlist()).save(host.app, "p");
        host.start(Audioplayer_1606804699_874e816f4d_PlaylistManager.createLoadIntent(host.app, "p"));
        final Intent loaded = host.await(PREFIX + "broadcast.PLAYLIST_LOADED");
        assertEquals("p", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("id-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A good load persists FRESH and makes the loaded playlist the current one.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1606804699_874e816f4d_PlaylistManager.readStatus(host.app));
        final Playlist current = Audioplayer_1606804699_874e816f4d_PlaylistManager.getCurrentPlaylist();
        assertEquals("Evening", current.title);
        assertEquals("f.mp3", current.tracks.get(0).file);

        final File file = host.app.getFileStreamPath("p");
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdating the saved timestamp by 25 hours makes the same file answer STALE with
        // PLAYLIST_NOT_LOADED, so the age limit for a fresh file lies below 25 hours.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        host.start(action("LOAD", "p"));
        assertEquals("STALE", status(host.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED")));

        // A missing file answers NOT_FOUND, while an empty file name ends in ERROR_LOADING on the
        // error broadcast.
        host.start(action("LOAD", "none"));
        assertEquals("NOT_FOUND", status(host.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED")));

        host.start(action("LOAD", ""));
        assertEquals("ERROR_LOADING", status(host.await(PREFIX + "broadcast.ERROR")));
    }

    @Test
    public void expandAddsArrayTracksAndSaves() {
        // EXPAND with no current playlist fails with ERROR_EXPANDING.
        host.start(action("EXPAND", "x"));
        assertEquals("ERROR_EXPANDING", status(host.await(PREFIX + "broadcast.ERROR")));

        Audioplayer_1606804699_874e816f4d_PlaylistManager.setCurrentPlaylist(playlist());
        // The four resource arrays supply the tracks to add; SAVE_AFTER_EXPANDING writes file "x"
        // after the expanded broadcast.
        host.start(action("EXPAND", "x")
            .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals("id-1", host.await(PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        host.await(PREFIX + "broadcast.PLAYLIST_SAVED");
        final Playlist expanded = Audioplayer_1606804699_874e816f4d_PlaylistManager.getCurrentPlaylist();
        assertEquals("Evening", expanded.title);
        // Two tracks after expansion, the second titled from index 1 of the titles array, and the
        // playlist title kept.
        assertEquals(2, expanded.tracks.size());
        assertEquals(host.app.getResources().getStringArray(R.array.playlist_titles)[1], expanded.tracks.get(1).title);
        assertTrue(host.app.getFileStreamPath("x").exists());
    }

    @Test
    public void cancelStopsRunningLoadAndLaterExpand() throws Exception {
        // A named pipe blocks its reader until something writes to it, holding the load in
        // progress while CANCEL is sent; mkfifo must exit with 0.
        final File fifo = host.app.getFileStreamPath("fifo");
        fifo.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        host.start(action("LOAD", "fifo"));
        // Waits until the persisted status shows loading, so CANCEL arrives mid-load.
        host.await(() -> Audioplayer_1606804699_874e816f4d_PlaylistManager.isLoadingOrExpanding(host.app));

        host.start(action("CANCEL", null));
        // Writing valid JSON unblocks the reader; the load must still end as CANCELLED_LOADING
        // rather than loaded.
        try (OutputStream out = new FileOutputStream(fifo)) {
            out.write("{\"timestamp\": 1, \"tracks\": []}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("CANCELLED_LOADING", status(host.await(PREFIX + "broadcast.ERROR")));

        Audioplayer_1606804699_874e816f4d_PlaylistManager.setCurrentPlaylist(playlist());
        // The next EXPAND is cancelled too and that status is persisted; a later SAVE still
        // succeeds without an error broadcast.
        host.start(action("EXPAND", ""));
        assertEquals("CANCELLED_EXPANDING", status(host.await(PREFIX + "broadcast.ERROR")));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1606804699_874e816f4d_PlaylistManager.readStatus(host.app));
        host.start(action("SAVE", "p"));
        host.await(PREFIX + "broadcast.PLAYLIST_SAVED");
        assertFalse(host.hasReceived(PREFIX + "broadcast.ERROR"));
    }

    @Test
    public void statusQueriesAnswerFromPersistedStatus() {
        // Each persisted status against isExpanding, isLoadingOrExpanding and isSavingOrExpanding:
        // EXPANDING counts for all three, LOADING only for loading, SAVING only for saving, SAVED
        // for none.
        final String[] statuses = { "EXPANDING", "LOADING", "SAVING", "SAVED" };
        final boolean[][] answers = { { true, true, true }, { false, true, false }, { false, false, true }, { false, false, false } };
        for (int i = 0; i < statuses.length; i++) {
            // Writes the status straight into the preferences the manager reads, named as the
            // action prefix without its last character, without going through the service.
            host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", statuses[i]).commit();
            assertEquals(statuses[i], Audioplayer_1606804699_874e816f4d_PlaylistManager.readStatus(host.app).name());
            assertEquals(answers[i][0], Audioplayer_1606804699_874e816f4d_PlaylistManager.isExpanding(host.app));
            assertEquals(answers[i][1], Audioplayer_1606804699_874e816f4d_PlaylistManager.isLoadingOrExpanding(host.app));
            assertEquals(answers[i][2], Audioplayer_1606804699_874e816f4d_PlaylistManager.isSavingOrExpanding(host.app));
        }
    }
}
