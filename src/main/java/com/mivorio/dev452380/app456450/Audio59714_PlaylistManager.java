/*
 * Loads, expands and saves playlists on an IntentService worker thread, reporting results through
 * in-process broadcasts and a status name kept in private SharedPreferences. Each request is an
 * intent whose action onHandleIntent dispatches on. Loaded or expanded playlists go to
 * AudioService and into a static currentPlaylist that all instances share, and expansion and
 * saving both read from it. Cancel intents are caught in onStartCommand on the main thread, which
 * flags the volatile loader or expander that the worker checks once its step returns. Every status
 * change passes through setStatus, so the static query methods can read the latest state from any
 * Context.
 */
package com.mivorio.dev452380.app456450;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * One instance processes queued intents one at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread and touch the same volatile fields.
 */
public class Audio59714_PlaylistManager extends IntentService {

    // ************************ Parameters for service Actions ************************
    private static final String LOAD_PLAYLIST_ACTION = "com.mivorio.dev452380.app456450" + ".Audio59714.PlaylistManager.action.LOAD";
    /**
     * These actions are dispatched in onHandleIntent, except CANCEL, which takes effect in
     * onStartCommand before the intent is queued.
     */
    private static final String EXPAND_PLAYLIST_ACTION = "com.mivorio.dev452380.app456450" + ".Audio59714.PlaylistManager.action.EXPAND";
    private static final String SAVE_PLAYLIST_ACTION = "com.mivorio.dev452380.app456450" + ".Audio59714.PlaylistManager.action.SAVE";
    private static final String CANCEL_LOAD_EXPAND_ACTION = "com.mivorio.dev452380.app456450" + ".Audio59714.PlaylistManager.action.CANCEL";

    // ************************ Parameters for broadcast Actions ************************
    private static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev452380.app456450" + ".Audio59714.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * NOT_LOADED and ERROR broadcasts carry the status name under EXTRA_DATA_STATUS; the ERROR
     * broadcast adds a filename or playlist id only when one is known.
     */
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev452380.app456450" + ".Audio59714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev452380.app456450" + ".Audio59714.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev452380.app456450" + ".Audio59714.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR = "com.mivorio.dev452380.app456450" + ".Audio59714.PlaylistManager.broadcast.ERROR";

    // ************************ Parameters to pass to service Actions ************************
    private static final String EXTRA_PARAM_FILENAME = "com.mivorio.dev452380.app456450" + ".PlaylistManager.extra.FILENAME";
    /**
     * Maximum file age in milliseconds; zero or less makes loadPlaylist accept a file of any age,
     * and a missing extra defaults to one day.
     */
    private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev452380.app456450" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource ids name string arrays read with Resources.getStringArray during
     * expansion; a missing extra reads as 0.
     */
    private static final String EXTRA_PARAM_FILES_RES_ID = "com.mivorio.dev452380.app456450" + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID = "com.mivorio.dev452380.app456450" + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev452380.app456450" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev452380.app456450" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev452380.app456450" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // ************************ Parameters to pass with broadcast Events ************************
    private static final String EXTRA_DATA_STATUS = "com.mivorio.dev452380.app456450" + ".PlaylistManager.extra.STATUS";
    /**
     * Holds the same key string as EXTRA_PARAM_FILENAME, so requests and broadcasts use one extra
     * name for the filename.
     */
    private static final String EXTRA_DATA_FILENAME = "com.mivorio.dev452380.app456450" + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_DATA_PLAYLIST_ID = "com.mivorio.dev452380.app456450" + ".PlaylistManager.extra.PLAYLIST_ID";

    // ************************ Misc Parameters ************************
    private static final String PLAYLIST_MANAGER = "com.mivorio.dev452380.app456450" + ".Audio59714.PlaylistManager";
    /**
     * Key of the persisted status, inside the preferences file named by PLAYLIST_MANAGER.
     */
    private static final String STATUS_SETTING = "STATUS";


    // ************************ Fields shared between IntentService instances ************************
    private static Playlist currentPlaylist = null;

    // ************************ Fields unique to an IntentService instance ************************
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because the worker replaces these objects while onStartCommand and onDestroy read
     * them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * The in-memory copy for this instance; getStatus reads the persisted copy instead, which
     * outlives the instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set it is never reset, so it holds for the rest of this instance's life.
     */
    private volatile boolean cancelRequested = false;

    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Audio59714_PlaylistManager() {
        super("Audio59714_PlaylistManager");
    }

    //////////////////////////////////////////////////////////////////////////////
    // Methods used for starting PlaylistManager operations
    //////////////////////////////////////////////////////////////////////////////

    // Service operations that can be performed (see Intents passed to service for params)
    // -- LOAD_PLAYLIST_ACTION

    static Intent createLoadIntent(Context context, String filename) {

        // An explicit intent aimed at this service class.
        Intent result = new Intent(LOAD_PLAYLIST_ACTION, null, context, Audio59714_PlaylistManager.class);
        result.putExtra(EXTRA_PARAM_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, so the file is accepted however old it is.
        result.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    //////////////////////////////////////////////////////////////////////////////
    // PlaylistManager operations
    //////////////////////////////////////////////////////////////////////////////


    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist result = null;
        // Kept in a field rather than a local so onStartCommand can mark it cancelled while load()
        // is still running.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {

                // Taken before load(), so time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // A loader that was cancelled returns null without changing status; one that
                // failed reports ERROR_LOADING.
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return result;
                }

                // Example: now = 10,000 and timestamp = 4,000 give 6,000 ms, accepted under the
                // one-day default; a timestamp later than now gives a negative age, which is
                // treated as stale unless maxAgeMillis <= 0.
                long loadMillis = now - playlistLoader.timestamp;

                if ( maxAgeMillis <= 0 || ( loadMillis >= 0 && loadMillis <= maxAgeMillis ) ) {
                    result = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before onHandleIntent decides
                    // whether a cancel overrides the result.
                    AudioService.onPlaylistLoaded(result);         // Send the newly loaded playlist to the audio service
                } else {
                    setStatus(PlaylistStatus.STALE);
                }

            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    //////////////////////////////////////////////////////////////////////////////
    // Methods to query PlaylistManager status
    //////////////////////////////////////////////////////////////////////////////


    static PlaylistStatus getStatus(ContextWrapper c) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_SETTING)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name.
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_SETTING, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix() {
        // Yields the package name followed by ".Audio59714.PlaylistManager.", which begins every
        // action and broadcast name above but not the extra keys, since those lack the Audio59714
        // segment.
        return PLAYLIST_MANAGER + '.';
    }

    static void setCurrentPlaylist(Playlist pl) {
        // Replaces the playlist that later EXPAND and SAVE requests read.
        currentPlaylist = pl;
    }

    //////////////////////////////////////////////////////////////////////////////
    // IntentService overrides
    //////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts go through LocalBroadcastManager, so only receivers in this process
        // registered with it get them.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * While saving, the playlistLoader field holds the saver built in savePlaylist, so it is left
     * running; an expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {

        // Cancel an unfinished load unless saving, and any unfinished expansion.

        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }


    /**
     * The IntentService calls this method from the default worker thread with the intent that started
     * the service. When this method returns, IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is stored before the filename is checked, so the persisted status shows
            // LOADING even for a request that fails at once.
            if (LOAD_PLAYLIST_ACTION.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Intent broadcastIntent;

                // An empty filename is still put on the error broadcast; a null one is left out by
                // sendErrorBroadcast.
                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                Playlist pl = loadPlaylist(filename, maxAgeMillis);

                // cancelRequested covers a cancel that arrived before the loader existed. This
                // check also wins when load succeeded, so AudioService may already hold that
                // playlist while currentPlaylist is left unchanged and CANCELLED_LOADING is
                // reported.
                if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())
                        ) {
                    // Cancellation was requested, or loading or expanding was cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                if (pl != null) {
                    // Playlist has been loaded.  Now send a broadcast intent with the Playlist ID
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // currentPlaylist is updated here only, not inside loadPlaylist, so a
                    // cancelled load leaves it unchanged.
                    currentPlaylist = pl;

                    broadcastIntent.putExtra(EXTRA_DATA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_DATA_PLAYLIST_ID, pl.playlistId);

                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } else {    // pl == null

                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Carries whatever loadPlaylist() left: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_DATA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_DATA_FILENAME, filename);

                    // The attached status is whatever loadPlaylist set last: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (EXPAND_PLAYLIST_ACTION.equals(action)) {

                Playlist pl = null;

                setStatus(PlaylistStatus.EXPANDING);

                // Save parameters locally since currentPlaylist can change during expansion
                final Playlist sourcePlaylist = currentPlaylist;

                // Expansion builds on the last loaded or expanded playlist; with none,
                // ERROR_EXPANDING is reported without a filename or id.
                if (sourcePlaylist != null) {
                    // Captured now so that cancel and error broadcasts name the source playlist
                    // even if the shared field changes.
                    final String playlistId = sourcePlaylist.playlistId;

                    final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&  // Calling equals on the literal avoids an NPE for filename == null
                            intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);


                    // A cancel that arrived before this point stops the request before any
                    // resources are read.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, sourcePlaylist.playlistId);
                        return;
                    } else {
                        if (sourcePlaylist != null) {
                            final Resources r = getResources();
                            if (r != null) {
                                // Stored in the field so a cancel can reach it during expand();
                                // the source's rootPath, extension, parentId and sourceType are
                                // copied so the result keeps them.
                                playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.folder);
                                if (playlistExpander != null) {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);

                                    playlistExpander.rootPath = sourcePlaylist.rootPath;
                                    playlistExpander.extension = sourcePlaylist.extension;
                                    playlistExpander.parentId = sourcePlaylist.parentId;
                                    playlistExpander.sourceType = sourcePlaylist.sourceType;

                                    pl = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // An expander cancelled during expand() still returns from it, so its state is
                    // checked here before the result is used.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }

                    if (pl != null) {
                        // Successfully expanded, update AudioService
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is updated first, then the shared field, then listeners are
                        // told the new playlist id.
                        AudioService.onPlaylistExpanded(pl);

                        if (pl != null) {
                            Intent broadcastIntent;

                            // Playlist has been expanded.  Now send a broadcast intent with the Playlist ID
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = pl;

                            broadcastIntent.putExtra(EXTRA_DATA_PLAYLIST_ID, pl.playlistId);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Saving runs on this same worker thread, so status moves on from
                            // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(pl, filename);
                        }
                    } else {
                        // Report expansion error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }

                } else {
                    // Report null playlist error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (SAVE_PLAYLIST_ACTION.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Whatever playlist is current when this intent reaches the worker is saved; a
                // null one ends in ERROR_SAVING.
                final Playlist pl = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);

                savePlaylist(pl, filename);

            } else if (CANCEL_LOAD_EXPAND_ACTION.equals(action)) {

                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before super queues it, so a cancel can act
     * while the worker is busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent rawIntent, int flags, int startId) {


        // This is the one place the service instance receives the intent that initially started it
        // So we can use it here to check for a cancel while the IntentService is running.
        // The IntentService superclass gets this instance of the intent in onHandleIntent(), which is running
        // on a worker thread.
        if (rawIntent != null) {
            final String action = rawIntent.getAction();

            if (CANCEL_LOAD_EXPAND_ACTION.equals(action)) {
                // Set before the loader and expander are touched so the worker sees the cancel
                // even if it has not created them yet.
                cancelRequested = true;

                if (playlistLoader != null) {
                    // Asynchronously cancel the playlist load
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (playlistExpander != null) {
                    // Asynchronously cancel the playlist expansion
                    playlistExpander.cancel();
                }
                // Stopping the service also leads to onDestroy, which repeats these cancellations.
                stopSelf();
            }
        }
        // The cancel intent is still queued; it reaches onHandleIntent, where its branch does
        // nothing.
        return super.onStartCommand(rawIntent, flags, startId);
    }


    /////////////////////////////////// Utility methods ///////////////////////////////////

    private void savePlaylist(Playlist pl, String filename) {

        // A null playlist, null filename or empty filename skips the save and reports ERROR_SAVING
        // with an error broadcast.
        if (pl != null && filename != null && (!"".equals(filename))) {

            // Set again here because the expand path calls this directly; the SAVING status also
            // keeps onDestroy from cancelling the saver.
            setStatus(PlaylistStatus.SAVING);
            // The playlistLoader field now holds a saver built around pl, replacing any finished
            // loader.
            playlistLoader = new Playlist.PlaylistLoader(pl);

            if (playlistLoader != null) {
                try {

                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }


    /**
     * Callers set status before broadcasting, because the broadcast helpers read this field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_SETTING, status);
    }

    private void saveStatus(String setting, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();

            if (prefsEdit != null) {
                prefsEdit.putString(setting, status.name());
                // commit() writes synchronously on the worker thread, so a later getStatus call
                // from another component sees the new value.
                prefsEdit.commit();
            }
        }
    }

    private void sendSavedBroadcast(String filename) {

        final Intent savedIntent = new Intent();
        savedIntent.setAction(PLAYLIST_SAVED_ACTION);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_DATA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(savedIntent);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Reports whatever status was set last, such as CANCELLED_LOADING or ERROR_SAVING.
        errorIntent.putExtra(EXTRA_DATA_STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_DATA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_DATA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading; for example a persisted EXPANDING makes isExpanding, isLoading
     * and isSaving all return true.
     */
    static boolean isLoading(ContextWrapper c) {
        final PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper c) {
        final PlaylistStatus status = getStatus(c);
        // SAVED, ERROR_SAVING and every other status return false here.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
