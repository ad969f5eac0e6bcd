/*
 * Loading and expanding both fill a Playlist in place, checking a volatile state between tracks so
 * that another thread can stop them; a stopped or failed run leaves the tracks read so far. The
 * public constructor then copies a loader's result into a new Playlist. Saving writes the fields
 * and tracks back as one JSON object stamped with the save time.
 */
package com.daldetro.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as a JSON file among the app's
 * private files; PlaylistExpander builds one from arrays of track fields.
 */
public class Playlist {

    /**
     * Immutable; a field is null when its key was absent from the file.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(final String file, final String title, final String description, final String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String name;
    public String title;
    public String description;
    public String image;
    public String options;
    /**
     * Final but mutable: loading and expanding append to it, so running either twice on the same
     * playlist repeats the tracks.
     */
    public final List<Track> tracks = new ArrayList<>();

    Playlist() { }

    /**
     * A copy of the playlist that the loader read.
     */
    public Playlist(final PlaylistLoader loader, final Context context) {
        // The context is unused; the copy gets a new list holding the same Track objects, and
        // after a cancelled or failed load it holds only what was read.
        final Playlist read = loader.playlist;
        id = read.id;
        name = read.name;
        title = read.title;
        description = read.description;
        image = read.image;
        options = read.options;
        tracks.addAll(read.tracks);
    }

    public static class PlaylistLoader {

        public enum State { STARTED, RUNNING, CANCELLED, FAILED, FINISHED }

        /**
         * Set to CANCELLED from another thread to stop a running load.
         */
        public volatile State state = State.STARTED;
        /**
         * When the file read was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * The playlist that load fills, either the one passed in or a new empty one.
         */
        private final Playlist playlist;

        public PlaylistLoader() {
            this(new Playlist());
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the private file; a cancel stops it before the next track.
         */
        public void load(final Context context, final String filename) throws IOException {
            // A loader cancelled before load starts reads nothing and stays CANCELLED.
            if (isCancelled()) return;
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                // The whole file is read into memory before parsing.
                for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // timestamp and tracks are required: a missing one throws JSONException and the
                // state becomes FAILED, while the other fields fall back to null.
                timestamp = json.getLong("timestamp");
                playlist.id = json.optString("id", null);
                playlist.name = json.optString("name", null);
                playlist.title = json.optString("title", null);
                playlist.description = json.optString("description", null);
                playlist.image = json.optString("image", null);
                playlist.options = json.optString("options", null);
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // Returns with the state CANCELLED and the tracks added so far.
                    if (isCancelled()) return;
                    final JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                        track.optString("description", null), track.optString("type", null)));
                }
            } catch (JSONException e) {
                state = State.FAILED;
                // Wrapped so that callers handle one exception type.
                throw new IOException("Not a playlist: " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // A cancel that arrives during the last track keeps CANCELLED instead of FINISHED.
            if (!isCancelled()) state = State.FINISHED;
        }

        /**
         * Writes the playlist to the private file, stamped with the current time.
         */
        public void save(final Context context, final String filename) throws IOException {
            try {
                // In Android's org.json, put with a null value removes the key, so null fields are
                // left out and load's optString reads them back as null.
                final JSONObject json = new JSONObject()
                    .put("timestamp", System.currentTimeMillis())
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("title", playlist.title)
                    .put("description", playlist.description)
                    .put("image", playlist.image)
                    .put("options", playlist.options);
                final JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                        .put("description", track.description).put("type", track.type));
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier content of the file; save leaves the state
                // unchanged.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    public static class PlaylistExpander {

        public enum State { STARTED, RUNNING, CANCELLED, FAILED, FINISHED }

        /**
         * title, description, image and options are copied into the playlist when expand runs, so
         * they must be set before calling it.
         */
        public volatile State state = State.STARTED;
        public String title;
        public String description;
        public String image;
        public String options;
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(final String id, final String name) {
            playlist.id = id;
            playlist.name = name;
        }

        /**
         * Adds one track for each index that the four arrays share; a cancel stops it before the
         * next track.
         */
        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            if (isCancelled()) return this;
            state = State.RUNNING;
            playlist.title = title;
            playlist.description = description;
            playlist.image = image;
            playlist.options = options;
            // Example: arrays of length 3, 2, 3 and 4 give 2 tracks, and the extra elements are
            // ignored.
            final int count = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, types.length));
            for (int i = 0; i < count; i++) {
                if (isCancelled()) return this;
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            if (!isCancelled()) state = State.FINISHED;
            // Returning this allows expand(...).getPlaylist() in one expression.
            return this;
        }

        public Playlist getPlaylist() {
            // The live playlist, not a copy.
            return playlist;
        }

        public void cancel() {
            // A running expand sees this before its next track.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
