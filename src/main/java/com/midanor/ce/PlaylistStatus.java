/*
 * Lists the states a playlist manager passes through while loading, expanding and saving a
 * playlist, each with its running, done, failed and cancelled forms.
 */
package com.midanor.ce;

/**
 * The state of a playlist manager, saved by name in its preferences and sent in the STATUS extra
 * of its broadcasts. The names are stored, so renaming one breaks reading saved values.
 */
public enum PlaylistStatus {
    /** Nothing saved yet. */
    UNKNOWN,
    LOADING,
    /** Loaded, and young enough. */
    FRESH,
    /** Loaded, but older than the maximum age asked for (or dated in the future). */
    STALE,
    /** The playlist file does not exist. */
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
