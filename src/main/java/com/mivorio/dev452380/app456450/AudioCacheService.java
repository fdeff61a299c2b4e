/*
 * Keeps one current audio cache map in memory, and runs downloads, loads, saves and cross-file
 * updates by starting the FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater
 * services, then handling their local broadcasts in four inner receivers. The static cacheMaps
 * registry shares maps by filename between this service and those workers. currentFileName,
 * loadingFileName, savingFileName and queuedFileName track which file is active and which load or
 * save is in flight, so duplicate requests are dropped. pendingDownloads and activeDownloads
 * decide when the last download has ended; at that point any unsaved changes are saved and the
 * foreground notification is removed. onCreate must run first, because it sets the broadcast
 * manager, the notification channel and the receivers that everything else uses.
 */
package com.mivorio.dev452380.app456450;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound through LocalBinder and also started with action intents. It implements AudioCacheClient
 * by passing each call to the current map, and the calls do nothing when that map is null after
 * onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheClient {
    /**
     * A process-wide registry from cache filename to map, created lazily by registerCache. It is a
     * ConcurrentHashMap because this service and the worker services read and write it outside the
     * service lifecycle.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Package-level access to the size that every fresh AudioCacheMap here is built with (1024).
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Handles the FileDownloader broadcasts. Each action is checked in its own if, and an intent
     * carries one action, so at most one branch runs. An event is applied to the current map only
     * when it came from the active cache file, or when the current map already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.AUDIO_CACHE_FILENAME");
            // The downloader echoes the cache filename it was started with. Example: a download
            // starts while "a" is current and the user then switches to "b"; "a" does not equal
            // "b", so this is false and the event counts only if map "b" already has the key.
            final boolean cacheIsActive = (filename != null) && (filename.equals(currentFileName));
            if ("com.mivorio.dev452380.app456450.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (cacheIsActive || cache.hasEntry(key)) {
                        final String path = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.TO_PATH");
                        // Marking the key pending lets the later DOWNLOADED, CANCELLED or ERROR
                        // event lower activeDownloads. Adding it here does not raise the count,
                        // which only showForegroundNotification does. The set ignores a key that
                        // is already present.
                        cache.setState(key, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(key);
                        broadcastDownloading(key, path);
                    }
                }

            }
            if ("com.mivorio.dev452380.app456450.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (cacheIsActive || cache.hasEntry(key)) {
                        final String path = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.TO_PATH");
                        // The downloaded flag is set before the state changes, so a listener
                        // reacting to DOWNLOADED already sees the item as downloaded.
                        cache.setDownloaded(key, true);
                        cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev452380.app456450.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The PendingIntent was passed through the downloader from
                            // enqueueDownload. If it has been cancelled, send throws, and autoplay
                            // is skipped with no other effect.
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev452380.app456450.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // This must be read before the key is removed below, because isPending
                        // returns false once it is gone and the count would then never go down.
                        boolean hadCountedItem = cacheIsActive || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // An empty set is dropped. isPending treats null as empty and
                                // addPendingDownload creates the set again when needed.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (hadCountedItem) {
                            activeDownloads--;
                            // The count is clamped at zero in case events arrive for downloads
                            // that were never counted. Only when it reaches zero are unsaved
                            // changes written and the foreground notification removed (true also
                            // clears the notification).
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The finished download belongs to a different cache file than the current
                    // one, so AudioCacheUpdater is asked to mark it downloaded in that file. This
                    // runs even when the current map also held the key and was updated above.
                    if (!cacheIsActive) {
                        final String path = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.TO_PATH");
                        // All three values have to be present, because the updater is told which
                        // file, which key and which path to write.
                        if ((filename != null) && (!filename.isEmpty()) && (key != null) && !key.isEmpty()
                                && (path != null) && !path.isEmpty()) {
                            final Intent updaterIntent = new Intent("com.mivorio.dev452380.app456450.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Every extra of the downloader broadcast is copied first,
                                // including AUTOPLAY and AUTOPLAY_INTENT, so that
                                // AudioCacheUpdaterReceiver can find them again on the SAVED
                                // result. The filename, key and path are then written under the
                                // names the updater reads.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev452380.app456450.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.mivorio.dev452380.app456450.extra.KEY", key);
                            updaterIntent.putExtra("com.mivorio.dev452380.app456450.extra.PATH", path);
                            // It is started as a foreground service. On Android 8 and later, the
                            // started service must then call startForeground promptly.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.mivorio.dev452380.app456450.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (cacheIsActive || cache.hasEntry(key)) {
                        // A missing extra reads as 0, which gives a progress bar with a zero
                        // maximum.
                        final long bytesSoFar = intent.getLongExtra("com.mivorio.dev452380.app456450.extra.PROGRESS_BYTES", 0);
                        final long bytesTotal = intent.getLongExtra("com.mivorio.dev452380.app456450.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.TO_PATH");
                        // The notification shows only the last path segment. Example:
                        // "/x/cache/a.mp3" shows "a.mp3"; a path with only backslashes,
                        // "d\\b.ogg", shows "b.ogg"; a path with no separator is shown whole; a
                        // null path shows "".
                        String displayName = "";
                        if (path != null) {
                            int slash = path.lastIndexOf('/');
                            if (slash < 0) {
                                slash = path.lastIndexOf('\\');
                            }
                            if (slash < 0) {
                                displayName = path;
                            }
                            else {
                                displayName = path.substring(slash + 1);
                            }
                        }
                        // The builder is shared and mutated, so the content text set here stays on
                        // it until the next setContentText, such as the "" set in enqueueDownload.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) bytesTotal, (int) bytesSoFar, false)
                                .build();
                        // Posting under the id that startForeground used replaces the foreground
                        // notification in place rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // A cancelled download is counted down like a finished one. Here the key leaves the
            // pending set only when it was counted.
            if ("com.mivorio.dev452380.app456450.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (cacheIsActive || cache.hasEntry(key)) {
                        cache.setState(key, CacheItem.CacheState.CANCELLED);
                        final boolean hadCountedItem = cacheIsActive || isPending(key);
                        if (hadCountedItem) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // A failed download sets the ERROR state and then sends one ERROR broadcast. A
            // non-empty downloader message travels in the FILE extra; otherwise FILE is empty.
            if ("com.mivorio.dev452380.app456450.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (cacheIsActive || cache.hasEntry(key)) {
                        cache.setState(key, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0)) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev452380.app456450.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev452380.app456450.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        else {
                            // The generic error goes out with FILE set to "" and no ERROR_MESSAGE.
                            broadcastError();
                        }
                        final boolean hadCountedItem = cacheIsActive || isPending(key);
                        if (hadCountedItem) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles AudioCacheSaver results. Only the save that matches savingFileName is acted on.
     * Every outcome frees savingFileName and starts any queued load, but only SAVED moves
     * lastSavedTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev452380.app456450.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.FILENAME");
                if ((filename != null) &&filename.equals(savingFileName)) {
                    // Setting lastSavedTime to now makes hasUnsavedChanges false until the next
                    // status change. Example: with the last activity at 1000 and the save done at
                    // 1500, 1000 > 1500 is false.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";
                    // If a load name is waiting, it starts once this save is over, and the name is
                    // then cleared.
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev452380.app456450.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.FILENAME");
                if ((filename != null) &&filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev452380.app456450.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.FILENAME");
                if ((filename != null) &&filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * The file whose save is in flight, or "" when there is none. saveFile drops a second save of
     * the same name while it is set.
     */
    private String savingFileName;

    /**
     * Handles AudioCacheLoader results for two kinds of request: a merge-and-delete started by
     * mergeAndDelete, and a normal load of the current file started by loadCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev452380.app456450.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev452380.app456450.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if ((filename != null) && (filename.length() > 0)) {
                            // A file is never merged into itself. mergeAndDelete also refuses the
                            // current name before it asks for the load.
                            if (!filename.equals(currentFileName)) {
                                // Only a map that is already registered under filename is used.
                                // When none is, nothing is merged, the file is not deleted and no
                                // LOADED broadcast is sent.
                                AudioCacheMap source = getCache(filename);
                                if (source != null) {
                                    if (source != null) {
                                        source.deleteListener = deleteListener;
                                        source.statusListener = broadcastListener;
                                        if ((source != cache) && (cache != null)) {
                                            // The current map's entries are merged into the loaded
                                            // map. That map then becomes current and is registered
                                            // under currentFileName, so its contents now belong to
                                            // the active file.
                                            source.merge(cache);
                                        }
                                        cache = source;
                                        registerCache(currentFileName, cache);
                                    }
                                    // Delete the merged cache file
                                    File sourceFile = getFileStreamPath(filename);
                                    final String filepath = sourceFile.getAbsolutePath();
                                    if (sourceFile.exists()) {
                                        // The file is deleted on a background task, and the
                                        // callback ignores the result.
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onDeleted(boolean success) {
                                            }
                                        }).execute(filepath);
                                    }
                                    // Marking the name as not found makes later mergeAndDelete
                                    // calls return at once, so the deleted file is not asked for
                                    // again.
                                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                    if ((filename != null) && (filename.length() > 0)) {
                                        if (cacheMaps != null) {
                                            // The map is removed from its old name and stays
                                            // reachable only under currentFileName.
                                            cacheMaps.remove(filename);
                                        }
                                    }
                                    merged = true;
                                }
                            }
                        }
                        if (merged) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A normal load is applied only if its file is still current, so a stale
                        // load that finishes after a switch is ignored. switchToFile(filename,
                        // true) merges the current map into the registered one. If none is
                        // registered, it registers the current map and calls loadCache, which
                        // returns at once because loadingFileName still equals filename until the
                        // line below.
                        if (filename.equals(currentFileName)) {
                            switchToFile(filename, true);
                            if (filename.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }
            if ("com.mivorio.dev452380.app456450.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.FILENAME");
                // Only the load in flight can be cancelled here. A cancelled merge-and-delete
                // matches only if it has the same name.
                if ((filename != null) && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            if ("com.mivorio.dev452380.app456450.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev452380.app456450.extra.MERGE_AND_DELETE", false);
                // A missing merge source is recorded in preferences so it is not asked for again,
                // and no error is broadcast for it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if ((filename != null) && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            if ("com.mivorio.dev452380.app456450.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev452380.app456450.extra.MERGE_AND_DELETE", false);
                // A failed merge-and-delete is not recorded, so a later mergeAndDelete call for
                // the same file tries again.
                if (!mergeAndDelete) {
                    if ((filename != null) && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * The file whose normal load is in flight, or "" when there is none. loadCache drops a repeat
     * request for the same name while it is set.
     */
    private String loadingFileName;

    /**
     * Handles AudioCacheUpdater results, which report the SET_DOWNLOADED requests for downloads
     * that belonged to a non-current cache file. These intents carry KEY and PATH rather than
     * FROM_URI and TO_PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev452380.app456450.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    final String path = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.PATH");
                    // The updater result carries the AUTOPLAY extras copied from the downloader
                    // broadcast, so playback can start once the other file has been updated.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev452380.app456450.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev452380.app456450.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // A counted key is removed and lowers activeDownloads as on a normal download.
                    // An uncounted key is only reported as downloaded.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            // When the update is cancelled, a counted key is released so the foreground
            // notification can still end. No broadcast is sent.
            if ("com.mivorio.dev452380.app456450.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // An update error releases the count in the same way as a cancel, and broadcasts no
            // error.
            if ("com.mivorio.dev452380.app456450.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Passed as the first argument to every AudioCacheMap this service builds.
     */
    private final static int DEFAULT_CACHE_SIZE = 1024;

    /**
     * "" means no cache file is selected yet, and selectCache handles that case separately.
     */
    private String currentFileName = "";
    /**
     * A load that waits for the save in flight to finish. It is started and cleared by
     * AudioCacheSaverReceiver or by loadCache.
     */
    private String queuedFileName = "";
    /**
     * Set on every status change and on every load or merge. When it is newer than lastSavedTime,
     * the map has unsaved changes.
     */
    private long lastActivityTime;
    private long lastSavedTime;
    /**
     * An empty or null name is ignored, and a null map removes that name from the registry.
     */
    static public void registerCache(String key, AudioCacheMap cache) {
        if ((key != null) && (key.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(key, cache);
                }
                else {
                    cacheMaps.remove(key);
                }
            }
        }
    }
    /**
     * Returns null for an empty name, before any map has been registered, or when the name is
     * unknown.
     */
    static public AudioCacheMap getCache(String key) {
        if ((key != null) && (key.length() > 0)) {
            if (cacheMaps != null) {
                return cacheMaps.get(key);
            }
        }
        return null;
    }
    /**
     * The flag persists in the private "AudioCacheService" preferences under "notfound_" plus the
     * filename. apply writes it in the background.
     */
    static private void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor prefsWriter = prefs.edit();
                if (prefsWriter != null) {
                    prefsWriter.putBoolean("notfound_" + filename, true);
                    prefsWriter.apply();
                }
            }
        }
    }
    /**
     * False for an empty name or when no flag has been written. It reads the same key that
     * markNotFound writes.
     */
    static private boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if ((filename != null) && (filename.length() > 0)) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }
    /**
     * Writes the current file only when the map has changed since the last successful save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveFile(currentFileName, cache);
        }
    }
    /**
     * filename must not be null, since length() is called on it. Selecting the current name does
     * nothing. The first selection, while no name is current, merges the unnamed default map into
     * the file's map. Any later switch saves the old file first and then switches without merging,
     * so entries do not leak between files.
     */
    public void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                else if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    switchToFile(filename, true);
                    return;
                }
                // Registering and saving before the switch keeps the old file's map reachable by
                // name for the saver.
                flushCurrentCache();
            }
            // This is also reached when cache is null; a fresh map is then created for filename.
            switchToFile(filename, false);
        }
    }
    private void flushCurrentCache() {
        // With no current name, both calls ignore the empty filename and nothing is written.
        registerCache(currentFileName, cache);
        saveCache(currentFileName);
    }
    // Makes the cache registered under filename the current one, loading it if it is not in memory;
    // when selecting, the previous cache is merged into it
    private void switchToFile(String filename, boolean selecting) {
        AudioCacheMap newCache = getCache(filename);
        // When no map is registered, the current map is kept when selecting, else a fresh empty
        // map becomes current. It is registered right away, and the file's contents arrive later
        // through the LOADED broadcast.
        if (newCache == null) {
            if (!selecting) {
                cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            }
            cache.statusListener = broadcastListener;
            registerCache(filename, cache);
            // Example: selectCache("b") while "a" is current and "b" is not registered. "a" is
            // saved, a fresh map is registered as "b", currentFileName becomes "b" and the load
            // starts. The LOADED broadcast for "b" finishes the switch.
            loadCache(filename);
        }
        else {
            // Listeners are set again on a registered map because onDestroy clears them while the
            // map stays in the static registry.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = broadcastListener;
            if (selecting) {
                if ((cache != null) && (newCache != cache)) {
                    newCache.merge(cache);
                }
            }
            cache = newCache;
        }
        currentFileName = filename;
    }
    /**
     * A strict comparison, so an activity stamp equal to the save stamp counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastActivityTime > lastSavedTime;
    }
    /**
     * Keys whose download this service counted or saw start. Membership decides whether a finish,
     * cancel or error lowers activeDownloads. It is null when empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once per showForegroundNotification call and lowered once per counted end event. When
     * it reaches zero, saving and stopForeground run.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }
    boolean isPending(String key) {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }
    /**
     * Built once, on the "audio_cache" channel that onCreate creates on Android 8 and later. It is
     * ongoing and alerts only once, so progress updates repost quietly.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Each started download raises the count. Calling startForeground again with the same id only
     * replaces the notification shown.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Called by the map when it removes an item's file. Success broadcasts DELETED; failure
     * broadcasts an error that includes the path in the formatted message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(final String key, final String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Starts as an empty default map. switchToFile replaces it, and onDestroy sets it to null,
     * which is why the client methods check for null.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    @Override
    public void setState(final String key, final CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }
    @Override
    public void setProgress(final String key, final int progress, final CacheItem.CacheState state) {
        if (cache != null) {
            cache.setProgress(key, progress, state);
        }
    }
    @Override
    public void updateProgress(final String key, final int progress) {
        if (cache != null) {
            cache.updateProgress(key, progress);
        }
    }
    /**
     * The success flag becomes the item's downloaded flag.
     */
    @Override
    public void setComplete(final String key, final boolean success) {
        if (cache != null) {
            cache.setDownloaded(key, success);
        }
    }
    /**
     * A null map or an empty name is ignored, and a second request for a file already being saved
     * is dropped. The saver intent carries only the filename, so the map is registered under that
     * name just before the saver starts.
     */
    private void saveFile(String filename, AudioCacheMap saveCache) {
        if ((filename != null) && (filename.length() > 0) && (saveCache != null)) {
            if (filename.equals(savingFileName)) {
                return;
            }
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, saveCache);
            intent.putExtra("com.mivorio.dev452380.app456450.extra.FILENAME", filename);
            savingFileName = filename;
            // Started as a foreground service, so on Android 8 and later the saver has to call
            // startForeground promptly.
            ContextCompat.startForegroundService(this, intent);
        }
    }
    /**
     * A second request for the load already in flight returns at once. Unlike a save, the load
     * uses startService. If this name was queued, it is no longer queued.
     */
    void loadCache(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (filename.equals(loadingFileName)) {
                return;
            }
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev452380.app456450.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }
    private void saveCache(String filename) {
        saveFile(filename, cache);
    }
    /**
     * A plain download: it keeps an existing file and neither autoplays nor fires an intent.
     */
    @Override
    public boolean download(String key) {
        return enqueueDownload(key, false /* overwrite */, false /* autoplay */, null /* autoplay intent */);
    }
    /**
     * A key that is already pending returns true with no change. The foreground notification is
     * shown, and the download counted, only when a download is started. A downloaded item whose
     * file still exists is reported as ALREADY_IN_CACHE unless overwrite is set. A missing file
     * falls through to a fresh download. Returns false for a null or empty key, or when caching is
     * disabled.
     */
    @Override
    public boolean enqueueDownload(final String key, final boolean overwrite, final boolean autoplay, PendingIntent autoplayIntent) {
        // Returns before any other check, so a second request for a pending key changes nothing
        // and is not counted twice.
        if (isPending(key)) {
            return true;
        }
        if ((cache != null) && (key != null) && (key.length() > 0)) {
            // Example: with overwrite false and an item marked downloaded whose file exists, the
            // state becomes READY, ALREADY_IN_CACHE is sent and nothing is downloaded. If the file
            // is gone, the code goes on to download it again.
            if (!overwrite && cache.isDownloaded(key)) {
                String path = cache.getFilePath(key);
                final File target = new File(path);
                if (target.exists()) {
                    cache.setState(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            // With caching disabled, the call returns false without starting anything.
            if (CachePolicy.isCacheEnabled()) {
                // The notification is shown and counted before the worker starts, so the service
                // is already in the foreground when the download begins.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                cache.setState(key, CacheItem.CacheState.QUEUED);
                (new File(cache.getDirectory())).mkdirs();
                // The target path is stored on the item first and read back for the intent, so the
                // downloader and the map use the same path.
                final String filepath = cache.createFilePath(key);
                cache.setFilePath(key, filepath);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev452380.app456450.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev452380.app456450.extra.TO_PATH", cache.getFilePath(key));
                intent.putExtra("com.mivorio.dev452380.app456450.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev452380.app456450.extra.AUTOPLAY", autoplay);
                // The current filename travels with the download and comes back in every
                // broadcast. FileDownloaderReceiver compares it to tell whether the events belong
                // to the active cache.
                intent.putExtra("com.mivorio.dev452380.app456450.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev452380.app456450.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev452380.app456450.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false. The overwrite argument only decides
                // whether the ALREADY_IN_CACHE check above is skipped.
                intent.putExtra("com.mivorio.dev452380.app456450.extra.OVERWRITE", false);
                final ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev452380.app456450.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // The key is marked pending right after the worker starts, so its end events lower
                // activeDownloads.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }
    /**
     * Only asks the downloader to cancel; it does not change state. The CANCELLED broadcast that
     * follows sets the state and releases the count.
     */
    @Override
    public void cancelDownload(String key) {
        if ((cache != null) && (key != null) && (key.length() > 0)) {
            final CacheItem.CacheState state = cache.getState(key);
            //   Only DOWNLOADING and QUEUED downloads can be cancelled
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent("com.mivorio.dev452380.app456450.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev452380.app456450.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev452380.app456450.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev452380.app456450.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }
    /**
     * Returns false for a null map, an empty key, disabled caching or an item not marked
     * downloaded. True means the deletion was started or no file was found; an empty stored path
     * also returns true with no change.
     */
    @Override
    public boolean deleteCache(String key) {
        // Removes the cached file and marks the item as not downloaded and READY.
        boolean deleted = true;
        if ((cache != null) && (key != null) && (key.length() > 0)) {
            if (CachePolicy.isCacheEnabled()) {
                if (cache.isDownloaded(key)) {
                    final String path = cache.getFilePath(key);
                    if ((path != null) && (path.length() > 0)) {
                        final File file = new File(path);
                        if (file.exists()) {
                            // The file is deleted on a background task, and the item is reset only
                            // once deletion succeeds. A failure leaves it marked downloaded and
                            // broadcasts an error.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if (success) {
                                        cache.setDownloaded(key, false);
                                        cache.setState(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    }
                                    else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        }
                        else {
                            // The file is already missing, so the item is reset at once and no
                            // DELETED broadcast is sent.
                            cache.setDownloaded(key, false);
                            cache.setState(key, CacheItem.CacheState.READY);
                        }
                    }
                }
                else {
                    deleted = false;
                }
            }
            else {
                deleted = false;
            }
        }
        else {
            deleted = false;
        }
        return deleted;
    }
    /**
     * Each accessor below returns a neutral default (empty item, false or "") when the map is
     * null.
     */
    @Override
    public CacheItem getCacheItem(String key) {
        return (cache != null) ? cache.getItem(key) : CacheItem.empty();
    }
    @Override
    public boolean hasEntry(String key) {
        return (cache != null) ? cache.hasEntry(key) : false;
    }
    @Override
    public boolean isDownloaded(String key) {
        return (cache != null) ? cache.isDownloaded(key) : false;
    }
    @Override
    public String getCacheDirectory() {
        return (cache != null) ? cache.getDirectory() : "";
    }
    @Override
    public String getFilePath(String key) {
        return (cache != null) ? cache.getFilePath(key) : "";
    }
    @Override
    public String getPartialPath(String key) {
        return (cache != null) ? cache.getPartialPath(key) : "";
    }
    // Loads a saved cache file to merge it into the current cache and delete it
    public void mergeAndDelete(String filename) {
        // filename must not be null. A name flagged as not found or merged is skipped, and so is
        // the current file, because the LOADED handler will not merge a file into itself.
        if (filename.length() <= 0) {
            return;
        }
        if (isNotFound(this, filename)) {
            // File is marked as not found or already merged
            return;
        }
        if (filename.equals(currentFileName)) {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev452380.app456450.extra.FILENAME", filename);
        // MERGE_AND_DELETE is sent back with the loader's result, so the LOADED handler merges the
        // file and deletes it. loadingFileName is not set, so this does not block a normal load.
        intent.putExtra("com.mivorio.dev452380.app456450.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Every status change from the map bumps lastActivityTime, which marks the cache as unsaved.
     * It is then sent as a STATUS_CHANGE broadcast and passed on to externalListener if one is
     * set.
     */
    private AudioCacheClient.StatusListener broadcastListener = new AudioCacheClient.StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState state) {
            lastActivityTime = System.currentTimeMillis();
            broadcastStatusChange(filename, state);
            if (externalListener != null) {
                externalListener.onStatusChanged(filename, state);
            }
        }
    };
    private AudioCacheClient.StatusListener externalListener;

    // Status broadcasters
    void broadcastDownloading(String key, String path) {
        // Each broadcast method sends only within this process through LocalBroadcastManager, and
        // adds CATEGORY_DEFAULT so that filters listing that category match it.
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev452380.app456450.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev452380.app456450.extra.FROM_URI", key);
        broadcast.putExtra("com.mivorio.dev452380.app456450.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    void broadcastDownloaded(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev452380.app456450.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev452380.app456450.extra.FROM_URI", key);
        broadcast.putExtra("com.mivorio.dev452380.app456450.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    void broadcastAlreadyInCache(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev452380.app456450.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev452380.app456450.extra.FROM_URI", key);
        broadcast.putExtra("com.mivorio.dev452380.app456450.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev452380.app456450.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev452380.app456450.extra.FROM_URI", key);
        broadcast.putExtra("com.mivorio.dev452380.app456450.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev452380.app456450.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev452380.app456450.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev452380.app456450.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev452380.app456450.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev452380.app456450.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev452380.app456450.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev452380.app456450.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error carries an empty FILE extra and no message.
        broadcast.putExtra("com.mivorio.dev452380.app456450.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }
    void broadcastErrorMessage(String filename, String error) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev452380.app456450.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The message comes from the string resource, and FILE holds the item key.
        broadcast.putExtra("com.mivorio.dev452380.app456450.extra.ERROR_MESSAGE", error);
        broadcast.putExtra("com.mivorio.dev452380.app456450.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    void broadcastStatusChange(String filename, CacheItem.CacheState state) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev452380.app456450.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent by its enum name, so a receiver can turn it back into the enum with
        // valueOf.
        broadcast.putExtra("com.mivorio.dev452380.app456450.extra.STATUS", state.name());
        broadcast.putExtra("com.mivorio.dev452380.app456450.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Set in onCreate. Every broadcast method and receiver registration depends on it.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned for each bind.
        return new LocalBinder<>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again.
        return true; // allow rebind
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8 and later the channel must exist before a notification is posted on
        // "audio_cache". Low importance and no lights, vibration or badge keep progress updates
        // quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
        }
        // The default map is replaced if it is missing or is the shared EMPTY map, so the service
        // has its own map to modify.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        // Without this listener, status changes would not mark the cache as unsaved or be
        // broadcast.
        cache.statusListener = broadcastListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev452380.app456450.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev452380.app456450.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev452380.app456450.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev452380.app456450.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev452380.app456450.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev452380.app456450.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev452380.app456450.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev452380.app456450.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The in-flight save name is reset when the receiver is registered, so saveFile
                // does not drop a save because of an old name.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev452380.app456450.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev452380.app456450.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev452380.app456450.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev452380.app456450.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // The in-flight load name is reset in the same way, so loadCache accepts the first
                // request.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev452380.app456450.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev452380.app456450.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev452380.app456450.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    /**
     * The receivers are unregistered first, so no broadcast reaches the map after it is set to
     * null below. savingFileName is cleared before saveIfChanged, so a final save is not dropped
     * as a duplicate.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts the saver for the current file if anything changed. The saver reads the map
        // through the registry, which still holds it after this service lets go of it.
        saveIfChanged();
        if (cache != null) {
            // The listeners are cleared because the map can stay in the static registry, and they
            // refer to this service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null here, since equals is called on the action.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev452380.app456450.AudioCache.action.START")) {
            // START does nothing except leave the service started. Like every action, it returns
            // START_NOT_STICKY, so the system does not recreate the service after killing it.
            return START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev452380.app456450.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.FILENAME");
            // With no filename, the current file is used; if there is none, saveCache ignores the
            // empty name.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    filename = currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev452380.app456450.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless activity is newer than the last
            // save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.mivorio.dev452380.app456450.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.FILENAME");
            // Falls back to the current file, as SAVE_CACHE does. loadCache ignores a null or
            // empty name.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    filename = currentFileName;
                }
            }
            loadCache(filename);
        }
        else if (action.equals("com.mivorio.dev452380.app456450.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.mivorio.dev452380.app456450.AudioCache.action.DOWNLOAD")) {
            final String key = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev452380.app456450.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev452380.app456450.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev452380.app456450.extra.AUTOPLAY_INTENT");
            // Goes through the same path as a bound client's call, so pending-key and
            // already-in-cache checks apply here too.
            enqueueDownload(key, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("com.mivorio.dev452380.app456450.AudioCache.action.DELETE")) {
            final String key = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.FROM_URI");
            // The result of deleteCache is not used, so a failed or refused delete shows up only
            // through its broadcasts.
            deleteCache(key);
        }
        return START_NOT_STICKY;
    }
}
