/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus both in a
 * volatile field and under the "STATUS" key of a private SharedPreferences file, which readStatus
 * and the isExpanding, isSaving and isLoading helpers read back for other components. A playlist
 * that loads or expands is held in a static field that outlives the service instance, and expand
 * and save both work from that cached playlist, so a load has to succeed first. Cancel intents are
 * caught in onStartCommand on the main thread, where they mark the current loader and expander
 * cancelled while the worker is still busy; onHandleIntent checks those flags after each long
 * step.
 */
package com.mivorio.dev452380.app456450;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service that manages loading, expanding and storing playlists.
 */
public class Audio59723_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist survives the service stopping after its queue empties; it is
     * replaced after a successful load or expand and is the input for both ACTION_EXPAND and
     * ACTION_SAVE.
     */
    private static Playlist currentPlaylist = null;

    /*
    Actions
    */
    private static final String PREFIX = "com.mivorio.dev452380.app456450.Audio59723.PlaylistManager.";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // Name of the shared preferences file holding the status
    private static final String PREFS_NAME = "com.mivorio.dev452380.app456450.Audio59723.PlaylistManager";

    /*
    Extras
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev452380.app456450.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev452380.app456450.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev452380.app456450.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev452380.app456450.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev452380.app456450.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev452380.app456450.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev452380.app456450.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev452380.app456450.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev452380.app456450.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Broadcast when a playlist has been loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast when a playlist could not be loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast when an operation failed or was cancelled.
     */
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Broadcast when expansion is complete.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast when a playlist has been saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    // Used to transmit broadcasts locally
    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the persisted "STATUS" value; volatile because onDestroy and onStartCommand read it
     * on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on every load and save, so a cancel from the main thread reaches whichever
     * operation is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only when a cancel intent arrives; a new service instance starts with it false.
     */
    private volatile boolean cancelled;

    public Audio59723_PlaylistManager() {
        super("Audio59723_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a reference to the currently cached playlist, which should NOT be modified
     * in any way.
     *
     * @return Reference to the playlist that was last loaded or expanded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                currentStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        return currentStatus;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio59723_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a stored playlist of any age; without this
        // extra, onHandleIntent would apply its default of one day (1000 * 60 * 60 * 24 =
        // 86,400,000 ms).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        // EXPANDING also counts as saving (and as loading in isLoading), since an expand may end
        // with a save of the new playlist.
        return ( currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return ( currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread; a loader that is writing a file while the status is SAVING is left
     * alone so the save can complete.
     */
    @Override
    public void onDestroy() {
        // Cancel the loader unless it is saving, and cancel the expander.
        if (status != PlaylistStatus.SAVING
            && loader != null && (loader.isPending() || loader.isRunning()) ) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra means one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns because the cancel comes in
                    // asynchronously; a cancel wins over any result, so a playlist that finished
                    // loading just before it is discarded and not cached.
                    if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent newIntent = new Intent();
                                newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Cached before the broadcast is sent, so receivers calling
                                // getCurrentPlaylist get the new playlist.
                                Audio59723_PlaylistManager.currentPlaylist = playlist;
                                newIntent.putExtra(EXTRA_FILENAME, filename);
                                newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                broadcastManager.sendBroadcast(newIntent);
                            }
                        } else {
                            final Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left, such as NOT_FOUND,
                            // STALE or ERROR_LOADING, so receivers can tell why nothing was
                            // loaded.
                            newIntent.putExtra(EXTRA_STATUS, status.name());
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                    }
                } else {
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The shared field is read once, so every later step of the expansion works on the
                // same source playlist.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.playlistId;
                    // The four array resource IDs default to 0 when absent, so callers must supply
                    // all of them.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only if the flag is set and the filename is not empty. A null
                    // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.playlistId);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.folder);
                            if (expander != null) {
                                String[] fileArray = resources.getStringArray(filesResId);
                                String[] titleArray = resources.getStringArray(titlesResId);
                                String[] descArray = resources.getStringArray(descResId);
                                String[] typeArray = resources.getStringArray(trackTypesResId);

                                // The expander is built only from the id and folder, so the
                                // remaining metadata is copied from the source playlist.
                                expander.description = sourcePlaylist.description;
                                expander.category = sourcePlaylist.category;
                                expander.author = sourcePlaylist.author;
                                expander.artworkUrl = sourcePlaylist.artworkUrl;
                                newPlaylist = expander.expand(fileArray, titleArray, descArray, typeArray).build();
                            }
                        }
                    }
                    // The expander may have been cancelled from onStartCommand or onDestroy while
                    // expand was running; in that case the result is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is passed the expanded playlist, not the source one.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                final Intent newIntent = new Intent();
                                newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Cached before broadcasting so receivers see the expanded
                                // playlist.
                                Audio59723_PlaylistManager.currentPlaylist = newPlaylist;
                                newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
                                broadcastManager.sendBroadcast(newIntent);
                            }
                            // The save runs on this same worker thread after the expanded
                            // broadcast and then sets its own SAVING and SAVED statuses.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no cached playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel both the loader and the expander, then stop the service.
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service also triggers onDestroy, which cancels any pending or running
            // expander.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the playlist from the file without expanding it.
     *
     * @param filename The playlist file name.
     * @param maxAgeMillis Maximum age of the stored playlist; 0 or less accepts any age.
     * @return The loaded playlist, or null if it could not be loaded or is too old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field so a cancel arriving during load reaches this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before loading, and the age is start time minus the
                // stored timestamp. For example, a file stamped 5,000 ms earlier with a max age of
                // 2,000 gives STALE; with a max age of 0 it is accepted.
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel this returns null and the status stays LOADING; a failure reports
                // ERROR_LOADING.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long age = startTime - loader.timestamp;
                    // A negative age means the stored timestamp is later than the start time; when
                    // a max age applies, that also counts as STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent checks for
                        // cancellation and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field while the status is SAVING, so onDestroy leaves this save
            // running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates both the in-memory value used in broadcasts and the persisted value read by
     * readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref("STATUS", status);
    }

    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus in other components sees the new
                // status as soon as this returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which failure happened, such as CANCELLED_LOADING,
        // ERROR_EXPANDING or ERROR_SAVING.
        newIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            newIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(newIntent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(newIntent);
    }
}
