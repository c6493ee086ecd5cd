/*
 * Lists the stages of loading, expanding and saving a playlist, with in-progress, success and
 * error outcomes and, for loading and expanding, a cancelled one. Because the status is stored and
 * sent by its constant's name, renaming a constant leaves previously stored names unreadable.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

/**
 * What Audio140805_PlaylistManager is doing or last did. It is kept by name in the manager's
 * preferences and sent by name in its broadcasts' STATUS extra.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING,
    /** Loaded a file no older than the maximum age. */
    FRESH,
    /** The file is older than the maximum age (or dated in the future) and was not loaded. */
    STALE,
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
