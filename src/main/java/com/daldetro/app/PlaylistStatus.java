/*
 * Lists the states that loading, expanding and saving a playlist pass through, stored and
 * broadcast by name.
 */
package com.daldetro.app;

/**
 * The states of Audioplayer_1606804699_874e816f4d_PlaylistManager, persisted by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
