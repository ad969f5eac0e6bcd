/*
 * Runs playlist loading, expanding and saving as queued background work: LOAD, EXPAND and SAVE
 * intents are handled one at a time on the IntentService worker thread, while a CANCEL intent is
 * acted on at once in onStartCommand by marking the active loader or expander cancelled. Each step
 * records its progress through setStatus, which keeps the status field and also writes it to
 * shared preferences, so the static readStatus helpers can answer from any context. Results go out
 * as local broadcasts. A successful load or expand also replaces the static current playlist
 * shared with the rest of the app before receivers are told.
 */
package com.daldetro.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1606804699_874e816f4d_PlaylistManager extends IntentService {

    /**
     * Shared process-wide; broadcastLoaded and broadcastExpanded replace it, and EXPAND and SAVE
     * read it as their input.
     */
    private static Playlist currentPlaylist = null;

    // status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // support cancellation
    private volatile boolean cancelled;

    // runners
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Both runners are volatile because the worker thread creates them while onStartCommand and
     * onDestroy, on the main thread, read and cancel them.
     */
    private volatile Playlist.PlaylistExpander expander;

    // broadcaster
    private LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1606804699_874e816f4d_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1606804699_874e816f4d_PlaylistManager.currentPlaylist;
    }

    public Audioplayer_1606804699_874e816f4d_PlaylistManager() {
        super("Audioplayer_1606804699_874e816f4d_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // get the LocalBroadcastManager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // cancel runners; a running save is not interrupted
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                ((loader.state == Playlist.PlaylistLoader.State.STARTED) || (loader.state == Playlist.PlaylistLoader.State.RUNNING)))
        {
            // The loader field also holds the runner created by savePlaylist, so the status test
            // keeps a save in progress from being marked cancelled.
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ((expander != null) &&
                ((expander.state == Playlist.PlaylistExpander.State.STARTED) || (expander.state == Playlist.PlaylistExpander.State.RUNNING)))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while an earlier LOAD or EXPAND is still running on the worker thread instead of
        // waiting behind it.
        if ((intent != null) && ("com.sampleuser.app.Audioplayer_1606804699_874e816f4d.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            // CANCEL
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if ("com.sampleuser.app.Audioplayer_1606804699_874e816f4d.PlaylistManager.action.LOAD".equals(action)) {

                // LOAD
                final String filename = intent.getStringExtra("com.sampleuser.app.PlaylistManager.extra.FILENAME");
                // Without the extra, files older than FRESH_PERIOD count as stale;
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAge = intent.getLongExtra("com.sampleuser.app.PlaylistManager.extra.MAX_AGE_MILLISECS", FRESH_PERIOD);
                setStatus(PlaylistStatus.LOADING);
                // setStatus runs before broadcastError because the error broadcast reports the
                // status field as it stands when sent.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading returns because the loader may have been
                // marked cancelled from the main thread mid-load; the flag, the loader and the
                // expander are all consulted.
                if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                    // cancelled loading
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        broadcastLoaded(playlist, filename);
                    } else {
                        // broadcast state
                        final Intent msgIntent = new Intent();
                        // Sent when loading ended without a playlist, for example STALE, NOT_FOUND
                        // or ERROR_LOADING; receivers tell these apart by the STATUS extra.
                        msgIntent.setAction("com.sampleuser.app.Audioplayer_1606804699_874e816f4d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        msgIntent.putExtra("com.sampleuser.app.PlaylistManager.extra.STATUS", status.name());
                        msgIntent.putExtra("com.sampleuser.app.PlaylistManager.extra.FILENAME", filename);
                        // send the broadcast
                        broadcastManager.sendBroadcast(msgIntent);
                    }
                }
            } else
                if ("com.sampleuser.app.Audioplayer_1606804699_874e816f4d.PlaylistManager.action.EXPAND".equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // EXPAND
                    Playlist playlist = null;
                    // EXPAND works on the current playlist; with none set, the code falls through
                    // to the ERROR_EXPANDING branch below with a null id.
                    Playlist current = Audioplayer_1606804699_874e816f4d_PlaylistManager.getCurrentPlaylist();
                    String playlistId = ((current != null) ? current.id : null);
                    if (current != null) {

                        // All four ids must name string array resources; the default 0 names no
                        // resource, and getStringArray throws Resources.NotFoundException for it.
                        int filesId = intent.getIntExtra("com.sampleuser.app.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesId = intent.getIntExtra("com.sampleuser.app.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsId = intent.getIntExtra("com.sampleuser.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int typesId = intent.getIntExtra("com.sampleuser.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String filename = intent.getStringExtra("com.sampleuser.app.PlaylistManager.extra.FILENAME");
                        // A missing filename is null rather than empty and so passes this test;
                        // savePlaylist then rejects it and reports ERROR_SAVING after the EXPANDED
                        // broadcast.
                        boolean saveAfterExpanding = !"".equals(filename) &&
                                intent.getBooleanExtra("com.sampleuser.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        // expand the playlist
                        if (cancelled) {
                            // cancelled prior to expanding
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, current.id);
                            return; //exit method
                        } else {
                            Resources resources = getResources();
                            if ((current != null) && (resources != null)) {
                                // Stored in the field before expanding so that CANCEL and
                                // onDestroy can reach it while expand runs.
                                expander = new Playlist.PlaylistExpander(current.id, current.name);
                                if (expander != null) {

                                    String[] files = resources.getStringArray(filesId);
                                    String[] titles = resources.getStringArray(titlesId);
                                    String[] descriptions = resources.getStringArray(descriptionsId);
                                    String[] types = resources.getStringArray(typesId);
                                    // expand the playlist
                                    expander.title = current.title;
                                    expander.description = current.description;
                                    expander.image = current.image;
                                    expander.options = current.options;
                                    playlist = expander.expand(files, titles, descriptions, types).getPlaylist();
                                }
                            }
                        }

                        if ((expander != null) && (expander.isCancelled())) {
                            // cancelled expanding
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return; //exit method
                        } else {
                            if (playlist != null) {
                                // state
                                setStatus(PlaylistStatus.EXPANDED);
                                // Order matters here: the status is EXPANDED before receivers hear
                                // of it, and broadcastExpanded replaces the current playlist
                                // before sending, so receivers calling getCurrentPlaylist see the
                                // expanded one. The optional save comes last, and its SAVED or
                                // ERROR_SAVING outcome then replaces EXPANDED as the persisted
                                // status.
                                AudioService.onPlaylistExpanded(current);
                                // broadcast success
                                broadcastExpanded(playlist);
                                // save
                                if (saveAfterExpanding) {
                                    savePlaylist(playlist, filename);
                                }
                            }

                        }
                    }
                    // Reached when there was no current playlist, no resources, or expand produced
                    // nothing; every cancellation path has already returned.
                    if (playlist == null) {
                        // error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return; //exit method
                }
                else
                    if ("com.sampleuser.app.Audioplayer_1606804699_874e816f4d.PlaylistManager.action.SAVE".equals(action)) {
                        // SAVE
                        setStatus(PlaylistStatus.SAVING);
                        String filename = intent.getStringExtra("com.sampleuser.app.PlaylistManager.extra.FILENAME");
                        Playlist playlist = Audioplayer_1606804699_874e816f4d_PlaylistManager.getCurrentPlaylist();
                        // Saves whatever playlist is current at this moment; savePlaylist reports
                        // ERROR_SAVING if none is set or the filename is null or empty.
                        savePlaylist(playlist, filename);
                    } else
                        if ("com.sampleuser.app.Audioplayer_1606804699_874e816f4d.PlaylistManager.action.CANCEL".equals(action)) {
                            // CANCEL
                            // already acted on in onStartCommand
                        }
        }
    }

    /**
     * Returns a playlist only when loading succeeded and the file is young enough. Every other
     * outcome returns null with the reason left in status (STALE, NOT_FOUND or ERROR_LOADING). A
     * cancelled or FAILED loader sets no status here, leaving LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the time spent loading is not counted in
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && (loader.state != Playlist.PlaylistLoader.State.FAILED)) {
                    long age = now - loader.timestamp;
                    // Example: with maxAge 86400000 (24 hours) and a file saved 25 hours earlier,
                    // age is 90000000 and the result is STALE. A timestamp later than now gives a
                    // negative age and is also STALE, while maxAge 0 or below accepts any age.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        result = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes through a fresh loader wrapped around the playlist, held in the loader field so
     * onDestroy sees it while status is SAVING. Success broadcasts PLAYLIST_SAVED. A null
     * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an error
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        // SAVE
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (success) {
                    // state
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
            }
        }
        if (!success) {
            // state
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // persist the current status
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        // commit writes synchronously, so once setStatus returns and a broadcast goes out,
        // readStatus in another component already sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.sampleuser.app.Audioplayer_1606804699_874e816f4d.PlaylistManager", MODE_PRIVATE);
        SharedPreferences.Editor editor = (prefs != null ? prefs.edit() : null);
        if (editor != null) {
            editor.putString(key, status.name());
            editor.commit();
        }
    }

    /**
     * read the persisted status from the preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.sampleuser.app.Audioplayer_1606804699_874e816f4d.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
            // Only names of PlaylistStatus constants are expected here; valueOf throws
            // IllegalArgumentException for any other stored string.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the persisted value, not the live service, so they reflect the last
     * status written whether or not the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * The intent targets this service explicitly, and MAX_AGE 0 makes loadPlaylist accept the file
     * at any age.
     */
    static Intent createLoadIntent(Context context, String filename) {

        // create a new LOAD intent
        final Intent intent = new Intent(
                "com.sampleuser.app.Audioplayer_1606804699_874e816f4d.PlaylistManager.action.LOAD", null,
                context, Audioplayer_1606804699_874e816f4d_PlaylistManager.class);
        // add extras
        intent.putExtra("com.sampleuser.app.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.sampleuser.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        // return
        return intent;
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            // broadcast state
            final Intent msgIntent = new Intent();
            msgIntent.setAction("com.sampleuser.app.Audioplayer_1606804699_874e816f4d.PlaylistManager.broadcast.PLAYLIST_LOADED");
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before sending so a PLAYLIST_LOADED receiver can
            // fetch it with getCurrentPlaylist; the intent itself carries only the filename and
            // id.
            Audioplayer_1606804699_874e816f4d_PlaylistManager.currentPlaylist = playlist;
            msgIntent.putExtra("com.sampleuser.app.PlaylistManager.extra.FILENAME", filename);
            msgIntent.putExtra("com.sampleuser.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            // send the broadcast
            broadcastManager.sendBroadcast(msgIntent);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            // broadcast state
            final Intent msgIntent = new Intent();
            msgIntent.setAction("com.sampleuser.app.Audioplayer_1606804699_874e816f4d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending, so receivers fetch the expanded playlist by id through
            // getCurrentPlaylist.
            Audioplayer_1606804699_874e816f4d_PlaylistManager.currentPlaylist = playlist;
            msgIntent.putExtra("com.sampleuser.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            // send the broadcast
            broadcastManager.sendBroadcast(msgIntent);
        }
    }

    private void broadcastSaved(String filename) {
        // broadcast state
        final Intent msgIntent = new Intent();
        msgIntent.setAction("com.sampleuser.app.Audioplayer_1606804699_874e816f4d.PlaylistManager.broadcast.PLAYLIST_SAVED");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.sampleuser.app.PlaylistManager.extra.FILENAME", filename);
        // send the broadcast
        broadcastManager.sendBroadcast(msgIntent);
    }

    /**
     * Either argument may be null and is then left out; load and save errors pass the filename,
     * expand errors pass the playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast state
        final Intent msgIntent = new Intent();
        msgIntent.setAction("com.sampleuser.app.Audioplayer_1606804699_874e816f4d.PlaylistManager.broadcast.ERROR");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.sampleuser.app.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            msgIntent.putExtra("com.sampleuser.app.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            msgIntent.putExtra("com.sampleuser.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        // send the broadcast
        broadcastManager.sendBroadcast(msgIntent);
    }

    /**
     * Common start of every action and broadcast name this service uses; the extra keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.sampleuser.app.Audioplayer_1606804699_874e816f4d.PlaylistManager.";
    }

    // constants
    public static final long FRESH_PERIOD = 86400000L; // 24 hours

    /**
     * Preference key under which setStatus stores the status name and readStatus finds it.
     */
    private static final String PREF_STATUS = "STATUS";

}
