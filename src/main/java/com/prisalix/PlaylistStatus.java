package com.prisalix;

/**
 * Status of a playlist manager, written to its shared preferences.
 */
public enum PlaylistStatus {
    /**
     * Each phase has its own error and cancelled state.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
