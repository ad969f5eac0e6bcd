/*
 * Keeps in static volatile fields the last playlist reported as loaded and the last reported as
 * expanded, so any thread reads the newest reference; each call replaces the previous one.
 */
package com.daldetro.app;

/**
 * Stand-in for the app's audio player, which is not part of this code: it only keeps the playlists
 * that the playlist manager hands over.
 */
public final class AudioService {

    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    private AudioService() { }

    static void onPlaylistLoaded(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(final Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
