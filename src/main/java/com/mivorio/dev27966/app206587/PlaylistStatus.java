/*
 * Enumerates a playlist manager's states: whether its list is fresh, stale or missing, and each
 * step of loading, expanding and saving.
 */
package com.mivorio.dev27966.app206587;

/**
 * What a playlist manager is doing or last did. The managers store the name in their preferences
 * and send it in their broadcasts, so the names are part of the stored data.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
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
