/*
 * Displays a list of audio tracks with player controls and drives playback through a bound
 * AudioService. On creation it either builds the playlist directly from resource arrays or asks a
 * playlist manager service to load a saved copy; if loading fails, it asks the manager to expand
 * one instead. Manager results come back as local broadcasts to PlaylistManagerReceiver, which
 * installs the playlist, reconciles it with the service's playlist and refreshes the list. onStart
 * binds the audio and cache services and registers three receivers, and onStop undoes all of it,
 * so service and receiver fields are only live between those calls. Playback commands go out as
 * startService intents, and state changes come back through AudioServiceReceiver, which updates
 * the seek bar, time labels and play/pause buttons. Shuffle and repeat modes are stored in shared
 * preferences and take precedence over the values held by the playlist or the service.
 */
package com.mivorio.dev452380.app456450;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and also the adapter's item-click
 * and context-menu listener. The adapter therefore reports taps and long presses here as playlist
 * indexes, which every handler below treats as positions in the current playlist.
 */
public class Audio59721 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * These are the values shown by the track info dialog. setTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides
     * each section whose value is null or empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * These are ids for the managed showDialog, onCreateDialog and onPrepareDialog mechanism. The
     * progress dialog is shown while a metadata task runs, and showTrackInfo then removes it and
     * shows the info dialog in its place.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * The ringtone codes are passed to requestPermissions and stored in pendingPermissionCode, and
     * onRequestPermissionsResult maps them back to a RingtoneManager type. They must stay distinct
     * from each other. The write-settings code is only used with startActivityForResult.
     */
    private static final int REQUEST_PERMISSION_CODE_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_CODE_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_CODE_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION_CODE = 50;

    /**
     * This named preferences file holds the shuffle and repeat modes. The list scroll position and
     * player state are kept separately, in the activity's own getPreferences file.
     */
    private static final String PREFS_TAG = "com.mivorio.dev452380.app456450.AudioActivity";
    private static final String PLAYLIST_MANAGER_TAG = "Audio59721";
    /**
     * When the cache service connects, this per-activity cache file is merged into the shared
     * audio cache and then deleted.
     */
    private static final String CACHE_SERVICE_FILENAME = PLAYLIST_MANAGER_TAG + "_cache.dat";

    /**
     * This is the delay between seek bar refreshes. progressUpdater reposts itself with this delay
     * for as long as the service reports that it is playing.
     */
    protected static final int MUSIC_POSITION_UPDATE_FREQUENCY = 1000; //millisecs

    private static final String PLAYLIST_FILE_NAME = PLAYLIST_MANAGER_TAG + "_playlist.json";
    /**
     * This is the folder that holds the track files. It is given to every playlist expander, and
     * track info also uses it as the asset folder when no playlist is loaded.
     */
    private static final String PLAYLIST_FILES_BASE_PATH = PLAYLIST_MANAGER_TAG + "/playlist_4";
    /**
     * The value is 24 × 60 × 60 × 1000 = 86400000 ms. It is sent to the playlist manager as the
     * maximum age of a saved playlist on a normal load or restart.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L; // 24 hours

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * This is the activity's playlist, which stays null until it is built or loaded. The service
     * connection can replace it with the service's own instance when both represent the same
     * playlist, and the manager receiver replaces it with each playlist that is loaded or
     * expanded.
     */
    private Playlist playlist;

    private static boolean firstRun = true;

    /**
     * This helper is static, so all instances share it. isParentReachable delegates to it with the
     * "material" key.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio59721_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * This field is set only while the options menu contains the refresh item. showRefreshSpinner
     * and hideRefreshSpinner act through it. It is null before the menu exists and whenever
     * refresh is not offered.
     */
    private MenuItem refreshMenuItem;

    int trackInfoScrollY;
    String trackInfoTitle;
    AudioItem trackInfoItem;
    MetadataTask trackInfoTask;
    /**
     * This holds the URI of the last stream whose metadata lookup came back empty.
     * isDifferentFromLastBad compares against it so that stream is not queried again. It is saved
     * and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * When true, the playlist is built by the manager service instead of directly. This enables
     * saving in onStop, reloading in onRestart and the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshTrackList and the service connection start track 0 once both the playlist
     * and the service are available, and then clear the flag.
     */
    private boolean needsPlaylistRefresh;
    private boolean retainingInstance;
    /**
     * This records a spinner request made before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner when it finds the flag set, and the flag survives
     * recreation through instance state.
     */
    private boolean progressRequested;
    /**
     * This flag keeps the refresh item in the options menu. Without it, onCreateOptionsMenu
     * removes the item and drops refreshMenuItem.
     */
    private boolean refreshActionNeeded;
    boolean showingTrackInfo;
    /**
     * These hold the ringtone action and playlist index that are waiting on a permission or
     * write-settings result, with -1 meaning none. Every outcome resets both together.
     */
    private int pendingPermissionCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * These are the indicator colors used until applyThemeColors sets them from the theme or from
     * the toolbar swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int controlsBackgroundColor;
    /**
     * This is the last text passed to setTrackTitle. It is kept even when the title view is gone
     * and is saved across recreation, and it is compared with the no-track text to decide whether
     * service titles may overwrite it.
     */
    private String statusText;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    /**
     * bindingInProgress is set before bindService is called, so a second onStart does not bind
     * again while the callback is pending. onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    /**
     * Each flag gates its context menu entry and the matching handler in onContextItemSelected.
     * showShareAction separately controls the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * When the service connects, the activity reconciles its playlist with the service's playlist,
     * runs any pending autoplay and refreshes the mode indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast assumes the binder is the LocalBinder type, which exposes the service
            // through serviceReference.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;

            updateUi();

            // Paused playback of this playlist makes the current time label blink until playback
            // resumes or stops.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // There are three possible outcomes. If the service holds a non-empty playlist that is
            // the same playlist, the activity adopts the service's instance, so both share the
            // current index and state. If the service holds nothing, the activity hands over its
            // own playlist without autoplay. If the service holds a different playlist, it is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has a playlist that's the same as ours, then use it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // The autoplay index comes from the launch intent. It is cleared after use so that
                // reconnecting does not replay the track. Either path also clears
                // needsPlaylistRefresh, so track 0 is not started as well.
                if (pendingAutoPlayIndex >= 0) {
                    playTrackAt(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    needsPlaylistRefresh = false;
                } else if (needsPlaylistRefresh) {
                    playTrackAt(0);
                    needsPlaylistRefresh = false;
                }
            }
            // The indicators are refreshed here because the fallback sources for the modes include
            // the service, which was only just bound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private AudioService audioService;

    /**
     * When this service connects, the activity selects the shared cache file, merges this
     * activity's cache file into it, and then starts a CacheSyncTask to reconcile cache entries
     * with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete(CACHE_SERVICE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            // The task reads playlist and service fields through this reference on its worker
            // thread. onStop cancels it.
            cacheSyncTask.activity = Audio59721.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The activity drops the cache client when the service goes away, while cacheService
            // itself keeps its last value.
            cacheClient = null;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    /**
     * Each run toggles the current time label between visible and invisible. blinkVisible holds
     * the state to apply on the next tick, so the label alternates while paused.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;
    /**
     * This handler is created with the activity, on the main thread. Metadata callbacks post their
     * dialog changes through it so that the dialogs are handled on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * These are cached view lookups. onStop clears trackTitleView and seekBar, and playTrackAt
     * clears trackTitleView, so the next use finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private CacheSyncTask cacheSyncTask;

    /**
     * This is the string resource id of the app name, resolved once in onCreate. Share text falls
     * back to it when a track gives no text.
     */
    int fallbackTitle = -1;

    /**
     * Each entry carries the playlist position as its item id and the action as its group id.
     * Track info is offered only when the item exists, and the ringtone entry appears only on
     * devices with telephony. An invalid position adds nothing at all.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // If the share action isn't enabled, remove its menu item
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeping the refresh item depends on the playlist being expandable. Any spinner request
        // that was deferred before the menu existed is honored now.
        if (refreshActionNeeded) {
            // Save the refresh item so we can show the spinner programmatically
            refreshMenuItem = menu.findItem(R.id.refresh);
            // If a refresh is in progress, start the spinner
            if (progressRequested) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The method hands an empty expander, configured with the current modes, to the manager
     * through its static slot, and then sends EXPAND with the track resource ids. Completion
     * arrives as a PLAYLIST_EXPANDED broadcast, which hides the spinner started here.
     */
    private void expandPlaylist() {

        // Start the service to expand the playlist
        Intent loadIntent = new Intent("com.mivorio.dev452380.app456450.Audio59721.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio59721_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storagePath = PLAYLIST_FILES_BASE_PATH;
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // Use the activity name as the playlist id
        expander.playlistId = getClass().getName();
        // The playlist is handed over through a static setter rather than the intent. It must be
        // set before startService so the manager finds it when the action runs.
        Audio59721_PlaylistManager.setLoadedPlaylist(expander.build());

        loadIntent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio59721_track_files);
        loadIntent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio59721_track_titles);
        loadIntent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio59721_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio59721_track_types);
        loadIntent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        // Saving after expansion lets the next launch load the stored playlist instead of
        // expanding again.
        loadIntent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(loadIntent);

        showRefreshSpinner();
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }


    /**
     * The saved preference wins, followed by the playlist, the service and finally SEQUENTIAL.
     * loadSavedShuffleMode returns a non-null mode whenever preferences exist, because a missing
     * key defaults to SEQUENTIAL. The later fallbacks are therefore reached only if getPrefs
     * returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The order is the same as for shuffle: saved preference, then playlist, then service, then
     * OFF. A missing key already defaults to OFF inside loadSavedRepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleSetting = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // The stored value is written with name() by setShuffleMode. valueOf throws
            // IllegalArgumentException if the string is not a ShuffleMode constant.
            mode = Playlist.ShuffleMode.valueOf(shuffleSetting);
        }

        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatSetting = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // The stored value is written with name() by setRepeatMode, and valueOf rejects any
            // other string with IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(repeatSetting);
        }

        return mode;
    }

    /**
     * The method binds the playlist to the list, creating the adapter on first use and rebinding
     * it later, and restores the scroll position. A pending autoplay, or a refresh request, starts
     * a track only if the service is stopped, or paused on a different playlist, so a track
     * already playing is not interrupted.
     */
    private void refreshTrackList() {

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio59721));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // The pending index is consumed even when nothing is played. For example, with
            // pendingAutoPlayIndex 3 while the service plays this playlist, the service is neither
            // stopped nor paused, so nothing starts and the index becomes -1.
            if (pendingAutoPlayIndex >= 0) {
                boolean canUseCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !canUseCurrentTrack)) {
                    playTrackAt(pendingAutoPlayIndex);
                }
                pendingAutoPlayIndex = -1;
            } else if (needsPlaylistRefresh) {
                boolean canUseCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !canUseCurrentTrack))
                    playTrackAt(0);
            } else {
                // With nothing pending, the method returns before clearing needsPlaylistRefresh,
                // so that flag is only cleared after a refresh has been attempted.
                return;
            }
            needsPlaylistRefresh = false;
        }
    }

    private void restoreListPosition() {
        // This reads from the activity's own preferences file, not PREFS_TAG. A missing key
        // scrolls to position 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The saved index is the first fully visible row. The method gets
            // RecyclerView.NO_POSITION (-1) when no row is fully visible and stores 0 instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is stored before onPause
                    // returns or before expansion replaces the list.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * If the refresh item exists, its action view is expanded now. Otherwise progressRequested
     * stays true, so onCreateOptionsMenu starts the spinner once the item is created.
     */
    private void showRefreshSpinner() {
        boolean deferProgressDisplay = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            deferProgressDisplay = false;
        }
        progressRequested = deferProgressDisplay;
    }

    /**
     * The request flag is cleared even when there is no menu item, so a stale request does not
     * start the spinner later.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRequested = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are tracked by the manager. A stored status of EXPANDED
        // triggers a new expansion, and SAVED reloads with the 24-hour age limit. Any other status
        // leaves the current playlist in place.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio59721_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Exactly one of play or pause is visible. Pause shows only when the caller says the track is
     * active and the service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean isActiveTrack) {
        boolean visible = isActiveTrack && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * This is a null-safe check that the service is bound and holds the same playlist as the
     * activity. Most UI updates and service commands are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Check the player type after each return to the activity because,
        // if the user changes it via settings, we will receive no notification
        // of the change.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed. The result arrives in
        // audioConnection, which sets serviceBound.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;

            Intent audioIntent = new Intent("com.mivorio.dev452380.app456450.audio.action.START", null,
                    this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheServiceBound takes the return value of bindService, so a failed bind leaves it
        // false and the next onStart tries again.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered with the local broadcast manager only if it is
        // null. onStop unregisters it and sets it back to null, so there is never more than one
        // registration.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app456450.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev452380.app456450.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev452380.app456450.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev452380.app456450.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev452380.app456450.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app456450.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev452380.app456450.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev452380.app456450.Audio59721.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev452380.app456450.Audio59721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev452380.app456450.Audio59721.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev452380.app456450.Audio59721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev452380.app456450.Audio59721.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateUi();

    }

    /**
     * The playlist is saved before anything is torn down, unless the manager is already saving it.
     * After that the method cancels the cache task, unbinds both services, unregisters the
     * receivers and drops the cached views that updateUi and playTrackAt find again later.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio59721_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding is also done while a bind is still pending, because bindService has already
        // been called for audioConnection.
        if (serviceBound || bindingInProgress) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    private AudioCacheClient cacheClient;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The seek bar decides what happens. When the service holds this playlist, the method syncs
     * the range, position, times and title from the service and schedules progressUpdater while
     * playing. Otherwise it resets everything to 0:00 and the no-track title and redraws the list.
     */
    private void updateUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (!audioService.isTrackLoaded()) {
                    seekBar.setProgress(0);
                } else {
                    // The range is the track duration in milliseconds. For example, a duration of
                    // 185000 with a position of 61000 gives max 185000 and progress 61000, and
                    // TimeFormatter produces the labels.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is cached or the cached
                    // text is the no-track string. This keeps titles set by broadcasts, such as
                    // error messages.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int elapsed = audioService.getCurrentPosition();
                    String elapsedText;
                    // A position of -1 means the service has no player position, so the bar and
                    // the label show zero.
                    if (elapsed != -1) {
                        seekBar.setProgress(elapsed);
                        elapsedText = TimeFormatter.formatTime(elapsed);
                    } else {
                        seekBar.setProgress(0);
                        elapsedText = "0:00";
                    }
                    setCurrentTimeText(elapsedText);
                    String totalTime;
                    int totalTimeMsecs = audioService.getDuration();
                    totalTime = totalTimeMsecs != -1 ? TimeFormatter.formatTime(totalTimeMsecs) : "0:00";
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, MUSIC_POSITION_UPDATE_FREQUENCY);
                    }
                }

                // The listener is installed on each call. Only changes made by the user seek the
                // service, and they seek only while it holds this playlist. Programmatic progress
                // updates therefore never feed back into the player.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The blinker is started only by paused-state paths: the service connection, the playlist load
     * and the Paused broadcast.
     */
    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * After stopping, the label is forced visible so that a blink cycle cannot leave it hidden.
     * Nothing happens if the label has not been found yet.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view is looked up lazily and re-found after onStop clears it. If the layout has no such
     * view, the call does nothing.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * This returns "audio_event".
     */
    static private String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSetRingtoneLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(labelId);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The method builds "title (artist, album, year)" and skips missing parts. It appends the URI
     * for shareable items and falls back to the URI alone when there is no title. For example,
     * title "Song" with album "Best" and year "1999" but no artist gives "Song (Best, 1999)". The
     * result always goes through the listening_to format, even when the text is empty.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear)
                            details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // Here the title is non-empty, so a shareable item always gets a space before its
                // URI.
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The method records the pending action and asks for storage permission if it is missing,
     * showing the rationale dialog first when the system requests one. Results come back in
     * onRequestPermissionsResult. With permission already granted, it runs the action at once and
     * clears the pending values.
     */
    private void handleRingtoneRequest(final int type, int index) {
        pendingPermissionCode = type;
        pendingItemIndex = index;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The dialog listener reads pendingPermissionCode rather than type when the user
                // confirms, so the pending value must still be set at that point.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio59721.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            // The action code doubles as the request code, which lets onRequestPermissionsResult
            // pick the ringtone type. The position waits in pendingItemIndex.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        switch (type) {
            case REQUEST_PERMISSION_CODE_RINGTONE:
                startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_PERMISSION_CODE_NOTIFICATION:
                startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_PERMISSION_CODE_ALARM:
                startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * The checks run in order: external storage mounted, playlist present, item valid, item not a
     * live stream, and a telephony device for ringtones. Each failure shows a long toast. When all
     * pass, SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.playerType.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSetRingtoneLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev452380.app456450.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev452380.app456450.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev452380.app456450.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSetRingtoneLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Below API level 23 there is no separate write-settings permission, so the method returns
     * true.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The pending action is stored, and on confirmation the user is sent to the system
     * write-settings screen for this package. The return is handled in onActivityResult under
     * REQUEST_WRITE_SETTINGS_PERMISSION_CODE, which continues with handleRingtoneRequest.
     */
    private void requestWriteSettings(final int type, int index) {
        pendingPermissionCode = type;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev452380.app456450"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * The same click listener serves both OK and Cancel, and callers tell them apart by the which
     * argument. Dismissing by back or touching outside goes to cancelAction instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveAction,
                                   DialogInterface.OnCancelListener cancelAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveAction)
                .setNegativeButton(android.R.string.cancel, positiveAction)
                .setOnCancelListener(cancelAction);

        builder.create().show();
    }

    /**
     * A missing TelephonyManager counts as a phone. Only an explicit PHONE_TYPE_NONE marks the
     * device as unable to take ringtones.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Applies shuffle to our playlist and the service's playlist, persists it and updates the
     * indicator. The service playlist is reshuffled only when sharesOrderWith says it differs from
     * ours, so a second shuffle is avoided once the orders already match.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && ((playlist == null) || !servicePlaylist.sharesOrderWith(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by name so that loadSavedShuffleMode can parse it back with
                // valueOf. The saved value then overrides the playlist's own mode everywhere
                // getShuffleMode is used.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * The mode is applied to the service and the playlist, shown on the indicator and persisted
     * under REPEAT_MODE. A toast appears only when msg is non-empty.
     */
    private void setRepeatMode (Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Each case picks an icon and a color, and the single setColorFilter after the switch tints
     * the icon. OFF uses the secondary color, while ONE_TRACK and ALL_TRACKS use the accent color.
     * The default case tints secondary and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;

            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the secondary color. SHUFFLE keeps the current icon and
     * tints it with the accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A color of -1 means the accent comes from the toolbar theme's text color. The secondary
     * color starts equal to the accent and is then derived from the theme's secondary text color.
     * Both are applied to the controls, with shuffle and repeat taking the secondary color.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, toolbarTheme));
            }
        } else {
            accentColor = color;
        }
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeAttributes(this, toolbarTheme), accentColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Once a second, while playing, this copies the service position into the seek bar and time
     * label. It stops rescheduling as soon as the service is not playing, so resuming depends on
     * updateUi posting it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    } else {
                        // Player was released
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, MUSIC_POSITION_UPDATE_FREQUENCY);
                    }
                }
            }
        }
    };

    /**
     * statusText is updated even if the title view cannot be found, so later comparisons and saved
     * state still see the latest title.
     */
    private void setTrackTitle(String title) {
        // Save the title in case we lose seek bar access
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * A single Toast is reused, so rapid messages replace each other instead of queueing. Null or
     * empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * This is set from the display rotation in onCreate.
     */
    private int lastRotation = -1;

    /**
     * The current playlist goes to the manager through its static slot, and then SAVE writes it to
     * PLAYLIST_FILE_NAME. The slot must be set before the service starts.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev452380.app456450.Audio59721.PlaylistManager.action.SAVE",
                null, this, Audio59721_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio59721_PlaylistManager.setLoadedPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * LOAD answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no usable saved copy
     * exists. The receiver then starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev452380.app456450.Audio59721.PlaylistManager.action.LOAD", null,
                this, Audio59721_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        loadIntent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager must exist before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio59721_activity_title);

        ViewStub controlViewStub = findViewById(R.id.music_controls);
        if (controlViewStub != null) {
            controlViewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated control panel keeps the id from its own layout. The
            // controls must be inflated before the button lookups below.
            controlViewStub.setInflatedId(View.NO_ID);
            View controlPanel = controlViewStub.inflate();
            if (controlPanel == null) {
                controlViewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource is resolved only once per instance.
        if (fallbackTitle == -1) {
            fallbackTitle = AppNameResolver.getAppNameResId(this);
        }

        // If there was an orientation change while the track info dialog
        // was being shown, restore it and any values already retrieved.
        boolean trackInfoPending;
        // The track info state is restored here. A saved item that was still fetching counts as
        // pending track info, so the loader is not given an age limit that could discard the
        // playlist behind the dialog.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // These keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra names the index to play once both the service and the
            // playlist are ready. The default -1 means no autoplay.
            pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsPlaylistRefresh = false;

        // If the manager is already loading, for example across a rotation, no second load is
        // started. The result arrives through the receiver registered in onStart.
        if (!Audio59721_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio59721_track_types, R.array.Audio59721_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // Don't accept an outdated saved playlist unless track info is being restored
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // Create a new playlist and set up the adapter
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storagePath = PLAYLIST_FILES_BASE_PATH;
                expander = expander.fromResources(this,
                        R.array.Audio59721_track_files,
                        R.array.Audio59721_track_titles,
                        R.array.Audio59721_track_descriptions,
                        R.array.Audio59721_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // Use the activity name as the playlist id
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // The chained assignment sets both flags. It runs only on a fresh start, because a
                // recreated activity already restored them from the bundle.
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio59721_track_types, R.array.Audio59721_track_files);
            }
            if (Audio59721_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The theme colors are applied first. onToolbarSwatchReady may later override them with a
        // foreground color.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The scroll offset is captured only while the info dialog is showing. Otherwise the last
     * recorded value is saved. Every key here is read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        if (trackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressRequested);
        savedState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    View trackInfoView;

    /**
     * The info view is inflated once per dialog creation and kept in trackInfoView, which
     * onPrepareDialog fills and onSaveInstanceState reads. Both OK and cancel clear
     * showingTrackInfo so the dialog is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            }
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task and removes the dialog, so
                // the next request creates a new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * This runs on every showDialog. For track info it fills the title, with a fallback string,
     * and shows only the sections that have values. For the progress dialog it starts the metadata
     * task that fits the item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title;
                        // A null or empty title shows the track_has_no_title string instead of a
                        // blank line.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        } else {
                            title = trackInfoTitle;
                        }
                        titleView.setText(title);
                    }

                    // Hide or show artist based on if there is value
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView itemTextView = trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (itemTextView != null) {
                            itemTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (itemTextView != null) {
                            itemTextView.setText(trackInfoArtist);
                            itemTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Hide or show album based on if there is value
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    itemTextView = trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (itemTextView != null) {
                            itemTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (itemTextView != null) {
                            itemTextView.setText(trackInfoAlbum);
                            itemTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Hide or show year based on if there is value
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    itemTextView = trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (itemTextView != null) {
                            itemTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (itemTextView != null) {
                            itemTextView.setText(trackInfoYear);
                            itemTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Hide or show shoutcast based on if there is value
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    itemTextView = trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (itemTextView != null) {
                            itemTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (itemTextView != null) {
                            itemTextView.setText(trackInfoShoutcast);
                            itemTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Hide or show description based on if there is value
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    itemTextView = trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (itemTextView != null) {
                            itemTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (itemTextView != null) {
                            itemTextView.setText(trackInfoDescription);
                            itemTextView.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout has measured the
                                // description. The restored offset then lands on the laid-out
                                // text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG: {
                // The item is captured in a final local so the callbacks refer to it even after
                // the field is cleared.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.playerType.isStream()) {
                        // Streams are looked up only if their URI differs from the last one that
                        // returned no metadata.
                        if (isDifferentFromLastBad(item.uri)) {
                            trackInfoItem = item;
                            MetadataTask.Listener callbacks = new MetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            // The task is kept in trackInfoTask so that cancelling the dialog or
                            // destroying the activity can stop it.
                            MetadataTask metadataTask = new StreamMetadataTask(callbacks);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            // Already had a bad metadata URL. Show track info (which will be empty)
                            // and don't try to get metadata again.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        MetadataTask.Listener callbacks = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        // Asset tracks are opened from the assets folder. When the folder is
                        // non-empty it is prefixed with a slash. For example, "dir" and "a.mp3"
                        // give "dir/a.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask assetInfoTask = new AssetMetadataTask(callbacks);
                            trackInfoTask = assetInfoTask;
                            try {
                                String filename = item.uri;
                                String filesBasePath = playlist != null ? playlist.folder : PLAYLIST_FILES_BASE_PATH;
                                if (filesBasePath != null && !"".equals(filesBasePath))
                                    filename = filesBasePath + "/" + filename;
                                // openFd throws an IOException when the asset is missing or cannot
                                // be opened as a descriptor. The catch then clears the task state
                                // and closes the progress dialog.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    // The removal is posted, so it runs after onPrepareDialog
                                    // returns.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            UriMetadataTask fileInfoTask = new UriMetadataTask(callbacks);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to look up, the progress dialog is closed on the next pass of
                    // the message loop.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * A null URI counts as not different, so a stream with no URI shows empty info without any
     * lookup.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * When metadata is present, the title becomes the item title, a blank line and the song title,
     * and the shoutcast text lists status, listeners, peak, maximum and bitrate on separate lines.
     * For example, "Radio" with song "Tune" gives "Radio", a blank line, then "Tune". Artist,
     * album and year are always cleared, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        // Missing metadata is detected by reference against the empty instance, and in that case
        // the shoutcast section is cleared.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newLine
                        + newLine + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;
            shoutcastText = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + newLine
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                    metadata.uniqueListeners)
                    + newLine
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + newLine
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + newLine
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The task and item are cleared first, so a recreation in between does not restart the lookup.
     * The dialog swap is posted to the handler because this can run from a task callback, and the
     * scroll offset resets to the top for the new content.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, trackMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // A stream whose lookup came back empty is not queried again.
                    if (item.playerType.isStream() && (trackMetadata == null || trackMetadata == TrackMetadata.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Play hands the playlist to the service and starts it at the current index. Prev and next go
     * through the service only when it holds this playlist, and otherwise just move the list's
     * current index. Shuffle toggles the mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio59721.this,
                            audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev452380.app456450.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            Audio59721.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audio59721.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is not on this playlist, moving the selection does not start
                // playback. It only changes which row the adapter shows as current.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            Audio59721.this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio59721.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            Audio59721.this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio59721.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the playlist position, and the group id selects the action. Groups 1 to
     * 4 and 6 match onCreateContextMenu. An id of -1 is not a position and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 is passed through first, so no case below handles an id that is not a
        // position.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 6:
                // Track info
                if (playlist != null) {
                    // Track info stores the item and opens the progress dialog. onPrepareDialog
                    // then picks up trackInfoItem and starts the lookup.
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        trackInfoItem = item;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case 1:
                // The write-settings permission is obtained first, and handleRingtoneRequest then
                // checks storage permission before setting the sound.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        handleRingtoneRequest(REQUEST_PERMISSION_CODE_RINGTONE, itemId);
                    else
                        requestWriteSettings(REQUEST_PERMISSION_CODE_RINGTONE, itemId);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        handleRingtoneRequest(REQUEST_PERMISSION_CODE_NOTIFICATION, itemId);
                    else
                        requestWriteSettings(REQUEST_PERMISSION_CODE_NOTIFICATION, itemId);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        handleRingtoneRequest(REQUEST_PERMISSION_CODE_ALARM, itemId);
                    else
                        requestWriteSettings(REQUEST_PERMISSION_CODE_ALARM, itemId);
                }
                break;
            case 4:
                if (shareEnabled) {
                    // The share text comes from getShareText, with the app name as the fallback
                    // when it is empty. Missing items or playlists produce a toast instead of a
                    // share sheet.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String text = getShareText(item);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to,
                                        AppNameResolver.getAppName(this, fallbackTitle));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.playerType.isStream()) {
                        // Each PendingIntent gets its own request code from RequestCodeGenerator.
                        // PendingIntents with the same component, action and request code are
                        // matched and reused, so a shared code could bring back another item's
                        // intent.
                        int requestCode = RequestCodeGenerator.next();
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev452380.app456450.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev452380.app456450.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYLIST_ID", playlist.playlistId);
                        }
                        playIntent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio59721_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev452380.app456450.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio59721_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILE_NAME);
                        playIntent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service queues the download directly with the play
                            // intent, which fires once the download finishes. Otherwise the
                            // DOWNLOAD action carries the same PendingIntent as its autoplay
                            // intent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev452380.app456450.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev452380.app456450.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev452380.app456450.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev452380.app456450.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.playerType.isStream()) {
                        // This downloads without autoplay. The service is started with an intent
                        // when it is not bound, and called directly when it is.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev452380.app456450.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev452380.app456450.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev452380.app456450.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(item.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Both groups play the chosen track exactly as a row tap does.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause the current track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop the current track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track, the service seeks to 0 and the stored cache progress is also
            // reset when possible. For other tracks only the stored progress is reset, which needs
            // a bound cache service. The list is redrawn only if something changed.
            case 18:
                // Rewind to the start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // The cached copy is deleted directly through the bound service, or else through a
            // DELETE intent.
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev452380.app456450.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev452380.app456450.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCache(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Refresh saves the list position before expanding, so the rebuilt list scrolls back to it.
     * The repeat items require a playlist. Share prefers the service's now-playing text and
     * shareable URI, then the current playlist item, then the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getShareText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppNameResolver.getAppName(this, fallbackTitle));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Both shuffle items report unhandled even after changing the mode, so
                // super.onOptionsItemSelected also receives them.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The checked radio item in each submenu is updated to match the current modes each time the
     * menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each ringtone code restarts the action for pendingItemIndex only if the first result is a
     * grant. The pending values are reset for every code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_CODE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_CODE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * After returning from the system settings screen, the permission is checked again. If it was
     * granted and an action is still pending, that action goes on to the storage permission step.
     * Otherwise the pending values are dropped. super is called in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
                    handleRingtoneRequest(pendingPermissionCode, pendingItemIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A background of -1 leaves the controls' background unchanged. The foreground is passed to
     * applyThemeColors, where -1 means the theme color is used.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    public final void onItemClick(int playlistIndex) {
        // Negative indexes are ignored, so only real rows start playback.
        if (playlistIndex < 0) {
            return;
        }
        playTrackAt(playlistIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The method sets the playlist's current index and, if the adapter has an item there, pushes
     * the playlist to the service and starts that index. Without an adapter or a bound service,
     * only the index changes.
     */
    private void playTrackAt(int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem clickedItem = adapter != null ? adapter.getItem(playlistIndex) : null;
        if (clickedItem != null && audioService != null) {
            // Push the current track selection to the service.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio59721.this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev452380.app456450.extra.TRACK_INDEX", playlistIndex);

            startService(playIntent);
            // The title view is dropped so the next update finds it again.
            trackTitleView = null;
            // If the service is not bound yet, the method binds with the play intent and returns.
            // onServiceConnected then performs the UI update instead of updateUi here.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateUi();
        }
    }

    /**
     * Presence requires a bound cache service and a non-empty name whose resolved path exists on
     * disk.
     */
    private boolean isCacheFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * This handles the manager's outcomes. A loaded or expanded playlist replaces the current one,
     * keeps the current modes and is reconciled with the service. A failed load starts an
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev452380.app456450.Audio59721.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // The push decision is made against the old playlist before it is replaced. It is
                // true when the service has no playlist or holds the same one. For example, if the
                // service holds another screen's playlist, the loaded playlist is not pushed.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // The modes are read before replacement so that the saved or previous modes carry
                // over onto the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio59721_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded playlist is saved again, so the stored copy reflects the
                    // current modes.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startTimeBlink();
                }

            } else if ("com.mivorio.dev452380.app456450.Audio59721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so expand it instead
                expandPlaylist();

            } else if ("com.mivorio.dev452380.app456450.Audio59721.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio59721_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when no expanded playlist is available.
                hideRefreshSpinner();

            } else if ("com.mivorio.dev452380.app456450.Audio59721.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra(
                        "com.mivorio.dev452380.app456450.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // The status extra must be a PlaylistStatus name, because valueOf throws for
                    // any other string.
                    switch (PlaylistStatus.valueOf(statusValue)) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * When the service holds the same playlist in a different form, this copies its current track
     * into the activity's playlist. It uses the service's index if that matches the now-playing
     * item, and otherwise finds the item in the activity's playlist, first by item and then by
     * URI. If the service holds a different playlist, the method returns without pushing.
     */
    private void syncWithService(Playlist activityPlaylist) {
        if (audioService != null && activityPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(activityPlaylist)) {
                        return;
                    }
                    // Try to get the current index from the service playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, if the service index is 4 but its item is not the now-playing
                    // track, and the activity's playlist has that track at index 2, the current
                    // index becomes 2. An index of -1 leaves the current index unchanged.
                    if (index == -1
                            || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            index = activityPlaylist.indexOf(nowPlaying);
                            if (index == -1) {
                                index = activityPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (activityPlaylist.isValidIndex(index)) {
                        activityPlaylist.setCurrentIndex(index);
                    }
                }
                // Always take the player state from the service
                activityPlaylist.playerState = audioService.getPlaybackState();
            }
            // The activity's playlist becomes the service's playlist, both when the service had
            // none and after reconciling. The start position is reset.
            audioService.setPlaylist(activityPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.mivorio.dev452380.app456450.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev452380.app456450.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Broadcasts are ignored unless the service holds this playlist. STATE_CHANGED maps each state
     * to the controls and then redraws the list so the rows show the new state. The other actions
     * update the seek position, the title or the error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // We're only responsible for handling actions for this playlist
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev452380.app456450.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app456450.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name, because valueOf rejects anything
                // else.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop, the title is cleared unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev452380.app456450.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev452380.app456450.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev452380.app456450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev452380.app456450.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While the service is stopped and a real
                // title is showing, incoming text blanks the title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev452380.app456450.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * This runs in the background and reconciles each playlist item's cache entry with the files
     * on disk. When the service is bound, it also records which track is playing, streaming or
     * paused. It reads the activity's fields from the worker thread and returns whether any entry
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * This is assigned before execute. All reads of the playlist and the services go through
         * it.
         */
        Audio59721 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist activityPlaylist = activity.playlist;
            boolean changed = false;
            if (activityPlaylist != null && activity.cacheService != null) {

                boolean cachingEnabled = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the current track is
                    // AudioItem.empty(). The current-track updates further down also require
                    // isThisPlaylist.
                    AudioItem currentTrack = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;
                        boolean isCurrentTrack = item.isSameTrack(currentTrack);
                        if (activity.cacheService.hasEntry(itemUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                            // A downloaded entry whose file is missing, or whose caching is
                            // disabled, is marked incomplete so it is not played as a local file.
                            if (cacheItem.downloaded) {
                                // The cached file is gone, so it can't be played back as a local file
                                if (!(cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setComplete(itemUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setComplete(itemUri, true);
                                } else {
                                    activity.cacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The state is read from the item fetched before the updates above.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, queued entries start downloading if they are
                            // downloadable and not streams. Playing or streaming states on any
                            // track other than this playlist's current one are reset to STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.playerType.isStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isThisPlaylist || !isCurrentTrack)) {
                                activity.cacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while playing, and PAUSED while paused. In any other state it is left
                        // alone and not counted as a change.
                        if (isThisPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
                            } else {
                                if (!activity.audioService.isPaused())
                                    continue;
                                activity.cacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a service, only file presence is reconciled, using the same rules as
                    // the branch above. Entries that already agree are skipped without counting as
                    // a change.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;
                        if (activity.cacheService.hasEntry(itemUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                            if (cacheItem.downloaded) {
                                if (cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setComplete(itemUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setComplete(itemUri, true);
                                } else {
                                    activity.cacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only when the task finished uncancelled and something changed.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * This is the index to play once the service and the playlist are both ready, or -1 when there
     * is none. onCreate sets it from the AutoPlayTrack extra, and the service connection or
     * refreshTrackList consumes it.
     */
    int pendingAutoPlayIndex = -1;
}
