package com.dorlabex.kpop;

/**
 * Where a playlist manager's last request stands; kept in its preferences.
 */
public enum PlaylistStatus {
    /**
     * Loading, expanding and saving each have an in-progress state and the outcomes that end it.
     */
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
