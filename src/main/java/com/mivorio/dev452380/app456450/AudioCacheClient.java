/*
 * Declares the cache operations a client may call, each keyed by a track URI, plus StatusListener
 * for change notices. Several methods match AudioCacheMap's by name and arguments, and
 * AudioCacheMap reports each of its changes through such a listener.
 */
package com.mivorio.dev452380.app456450;

import android.app.PendingIntent;

/**
 * What the bound AudioCacheService offers its clients. Keys are track URIs.
 */
public interface AudioCacheClient {
    void setState(String key, CacheItem.CacheState state);

    /**
     * Sets a progress value and a state as one change, so AudioCacheMap gives a single
     * notification for both.
     */
    void setProgress(String key, int progress, CacheItem.CacheState state);

    /** Stores the saved playback position of a track (0 resets it). */
    void updateProgress(String key, int progress);

    /** Marks a track's file as downloaded (or not). */
    void setComplete(String key, boolean success);

    boolean download(String key);

    boolean enqueueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean deleteCache(String key);

    /** A copy of the entry; later changes do not show in it. */
    CacheItem getCacheItem(String key);

    boolean hasEntry(String key);

    boolean isDownloaded(String key);

    String getCacheDirectory();

    /** The absolute path for a key, or for a file name in the cache folder. */
    String getFilePath(String key);

    /**
     * In AudioCacheMap the partial path is the file path plus Downloader.PARTIAL_SUFFIX, or empty
     * when there is no path.
     */
    String getPartialPath(String key);

    /** Told of every change to an entry, with the entry's state after it. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
