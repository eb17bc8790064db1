package net.mivorio.dev278432.app406510;

/**
 * Where a playlist manager's last request stands. Sent as name() in the STATUS extra and kept
 * in the manager's shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN, FRESH, STALE, LOADING, EXPANDING, SAVING, EXPANDED, SAVED, NOT_FOUND,
    ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
