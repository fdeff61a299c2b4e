/*
 * Holds one cache entry's state, completion flag, file name and saved position; the copy
 * constructor gives callers their own copy.
 */
package com.mivorio.dev452380.app456450;

/**
 * One entry of an AudioCacheMap. Callers get copies, so an item does not follow later changes.
 */
public class CacheItem {
    /** The names are broadcast (AudioCache.broadcast.STATUS_CHANGE) and stored in cache files. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** The file at fileName is complete. */
    public boolean downloaded;
    /** The downloaded file: a path, or a name in the cache folder (see AudioCacheMap.getFilePath). */
    public String fileName = "";
    /** The saved playback position. */
    public int progress;

    /**
     * New entries start NONE, not downloaded, with an empty file name and position 0.
     */
    CacheItem() {
    }

    CacheItem(CacheItem other) {
        // Copies each field; fileName is a String, so the copy shares nothing that can change.
        state = other.state;
        downloaded = other.downloaded;
        fileName = other.fileName;
        progress = other.progress;
    }

    public static CacheItem empty() {
        return new CacheItem();
    }
}
