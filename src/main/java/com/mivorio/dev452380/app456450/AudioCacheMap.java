/*
 * Keeps per-track cache state in an access-ordered LinkedHashMap guarded by this object's monitor.
 * Setters all go through update(), which creates missing entries and, only when something changed,
 * notifies statusListener after leaving the lock. Eviction in removeEldestEntry also deletes
 * downloaded files. write() and read() convert the map to and from the versioned file that
 * AudioCacheLoader and AudioCacheSaver use.
 */
package com.mivorio.dev452380.app456450;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's entries by track URI, least recently used first. Past maxEntries the
 * oldest entry is dropped and its downloaded file deleted, which deleteListener is told.
 * Setters create a missing entry; every change is told to statusListener. Thread-safe.
 */
public class AudioCacheMap {
    /**
     * With maxEntries 0 any put is evicted at once (size 1 > 0), so EMPTY never keeps an entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Cache files start with this; the format is described at write(). */
    private static final int FILE_VERSION = 1;

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Both listeners are volatile so a listener set on one thread is seen by callbacks on another
     * without taking the lock.
     */
    public volatile DeleteListener deleteListener;
    public volatile AudioCacheClient.StatusListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxEntries, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true makes iteration follow access order: get and put move an entry
        // to the end, so the head is the least recently used. containsKey does not count as an
        // access.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called by LinkedHashMap after each put; with maxEntries 2, putting a third key
                // makes size 3, so the head entry is evicted.
                if (size() <= maxEntries) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                DeleteListener listener = AudioCacheMap.this.deleteListener;
                // Only downloaded entries with a file name have a file to delete; other entries
                // are just dropped.
                if (item.downloaded && item.fileName.length() > 0) {
                    File file = new File(resolve(item.fileName));
                    // Deletion counts as successful when the file is already gone.
                    boolean success = file.delete() || !file.exists();
                    if (listener != null) {
                        listener.onFileDeleted(eldest.getKey(), file.getPath(), success);
                    }
                }
                return true;
            }
        };
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A new CacheItem built from the stored one is returned, so the stored object is never
        // handed out; a missing key gives CacheItem.empty() instead of null.
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.downloaded;
    }

    public void setState(String key, CacheItem.CacheState state) {
        update(key, state, null, null, null);
    }

    public void setDownloaded(String key, boolean downloaded) {
        update(key, null, downloaded, null, null);
    }

    public void setFilePath(String key, String path) {
        update(key, null, null, path, null);
    }

    public void setProgress(String key, int progress, CacheItem.CacheState state) {
        update(key, state, null, null, progress);
    }

    public void updateProgress(String key, int progress) {
        update(key, null, null, null, progress);
    }

    private void update(String key, CacheItem.CacheState state, Boolean downloaded, String fileName, Integer progress) {
        CacheItem.CacheState now;
        synchronized (this) {
            CacheItem item = items.get(key);
            // A new entry always counts as a change, so creating one notifies the listener even if
            // no field differs from CacheItem's defaults.
            boolean changed = (item == null);
            if (item == null) {
                item = new CacheItem();
                items.put(key, item);
            }
            // A null argument leaves that field as it is, and a field that already holds the value
            // does not count as a change.
            if (state != null && state != item.state) {
                item.state = state;
                changed = true;
            }
            if (downloaded != null && downloaded != item.downloaded) {
                item.downloaded = downloaded;
                changed = true;
            }
            if (fileName != null && !fileName.equals(item.fileName)) {
                item.fileName = fileName;
                changed = true;
            }
            if (progress != null && progress != item.progress) {
                item.progress = progress;
                changed = true;
            }
            // Nothing changed: return without notifying, so repeated identical calls notify at
            // most once.
            if (!changed) {
                return;
            }
            now = item.state;
        }
        AudioCacheClient.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, now);
        }
    }

    /** Copies other's entries into this map; on the same key other's entry wins. */
    public void merge(AudioCacheMap other) {
        // Entries are copied under other's lock first and added under this lock afterwards, so the
        // two locks are never held together.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /** The folder for downloads: "audio" in the app's cache folder, which Android makes java.io.tmpdir. */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /** A file in getDirectory() named after the URI, with its hash so that names stay apart. */
    public String createFilePath(String key) {
        // %08x pads the hash to eight hex digits, so hashCode 0x1a2b gives 00001a2b; negative
        // hashes print in their unsigned 32-bit form.
        String name = String.format("%08x_%s", key.hashCode(), URLUtil.guessFileName(key, null, null));
        return new File(getDirectory(), name).getPath();
    }

    /** A key gives its entry's file; otherwise the argument is a path, or a name in getDirectory(). */
    public String getFilePath(String keyOrName) {
        String name = keyOrName;
        synchronized (this) {
            CacheItem item = items.get(keyOrName);
            if (item != null) {
                name = item.fileName;
            }
        }
        return (name == null) ? "" : resolve(name);
    }

    public String getPartialPath(String key) {
        String path = getFilePath(key);
        return (path.length() > 0) ? path + Downloader.PARTIAL_SUFFIX : "";
    }

    private String resolve(String name) {
        return (name.length() == 0 || new File(name).isAbsolute()) ? name : new File(getDirectory(), name).getPath();
    }

    /**
     * Cache file format (java.io.DataOutput): int version 1, int count, then per entry, least
     * recently used first: UTF key, UTF state name, boolean downloaded, UTF fileName, int progress.
     */
    public synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        // Iterating does not change access order, so the file lists least recently used first and
        // read() rebuilds that order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // The state is stored by enum name, so renaming a CacheState makes files written
            // earlier fail to read.
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.fileName);
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /** Adds the entries of a file written by write(). */
    public synchronized void read(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Not a cache file");
        }
        // count comes from the file; a count larger than the entries present ends in EOFException,
        // leaving the entries read so far in the map.
        for (int count = in.readInt(); count > 0; --count) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            }
            catch (IllegalArgumentException ex) {
                throw new IOException(ex);
            }
            item.downloaded = in.readBoolean();
            item.fileName = in.readUTF();
            item.progress = in.readInt();
            // put goes through removeEldestEntry, so reading more entries than maxEntries keeps
            // only the last ones read.
            items.put(key, item);
        }
    }
}
