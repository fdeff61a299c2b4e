/*
 * Groups request outcomes by phase: loading a saved file, expanding the resource arrays and
 * saving. UNKNOWN stands for no request recorded yet.
 */
package com.mivorio.dev452380.app456450;

/**
 * The state of a playlist manager's last request. Managers store it by name() in their
 * preferences and read it back with valueOf(), so a constant must never be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
