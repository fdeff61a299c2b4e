/*
 * Fixed answers the download cache asks before keeping files and starting queued downloads; both
 * always return true.
 */
package com.mivorio.dev452380.app456450;

/**
 * The download cache's switches. The app has no setting for them, so both are on.
 */
public final class CachePolicy {
    private CachePolicy() {
    }

    /** Downloaded files may be kept and trusted. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Entries left QUEUED may start downloading now. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
