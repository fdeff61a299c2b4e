/*
 * Shows one playlist screen. Audio59720_PlaylistManager, a started service that answers by local
 * broadcast, loads the saved list file or builds a new list from resource arrays. The screen hands
 * that list to the bound AudioService and mirrors the service in the controls while it plays this
 * list. Shuffle and repeat live in shared preferences and are copied onto both lists when they
 * change. Track info runs through progress dialog 3, whose prepare starts a lookup; the lookup's
 * callbacks fill the fields that dialog 2 shows and that outlive recreation.
 */
package com.mivorio.dev452380.app456450;

import android.Manifest;
import android.app.Dialog;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Playlist 4: its tracks (bundled tones, the station's files and its live stream) come from
 * Audio59720_PlaylistManager, which loads the saved list or expands the resource arrays, and play
 * through AudioService. A row's context menu shows the track's info (Audio59720StreamInfoListener,
 * TrackInfoListener, TrackInfoFallback and TrackInfoError take the lookups' results), sets it as a
 * ringtone, notification or alarm sound, or shares it.
 */
public class Audio59720 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Folder of the bundled tracks. Expansion hands it to the new list, and asset lookups open
     * STORAGE_PATH + "/" + item.uri.
     */
    private static final String STORAGE_PATH = "Audio59720/playlist_3";
    /**
     * Name under which the manager saves and loads this screen's list. Load, expand and save all
     * pass it.
     */
    private static final String PLAYLIST_FILE = "Audio59720_playlist.json";
    /** A saved list older than a day is expanded again. */
    private static final long MAX_AGE_MILLIS = 86400000L;
    /** Context menu groups 1 to 3, which are also the permission request codes, and their sounds. */
    private static final int[] SOUND_TYPES = {0, RingtoneManager.TYPE_RINGTONE,
            RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    /**
     * Request code for the return from the system write-settings screen. onActivityResult checks
     * for it, apart from the sound permission codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Preferences file holding PLAYLIST_MODE and REPEAT_MODE. Its name is fixed rather than taken
     * from this class.
     */
    private static final String PREFS_NAME = "com.mivorio.dev452380.app456450.AudioActivity";

    /**
     * Keys under which onSaveInstanceState writes the title and track info state and onCreate
     * reads it back. A key missing from the bundle reads as null, false or 0.
     */
    private static final String StatusTextKey = "StatusText";
    private static final String ShowingTrackInfoKey = "ShowingTrackInfo";
    private static final String GettingTrackInfoKey = "GettingTrackInfo";
    private static final String LastBad7HtmlKey = "LastBad7Html";
    private static final String TrackInfoTitleKey = "TrackInfoTitle";
    private static final String TrackInfoArtistKey = "TrackInfoArtist";
    private static final String TrackInfoAlbumKey = "TrackInfoAlbum";
    private static final String TrackInfoYearKey = "TrackInfoYear";
    private static final String TrackInfoShoutcastKey = "TrackInfoShoutcast";
    private static final String TrackInfoDescriptionKey = "TrackInfoDescription";
    private static final String TrackInfoScrollYKey = "TrackInfoScrollY";

    /**
     * One helper shared by every instance of this screen; it is used only by isParentReachable.
     */
    private static final MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    /**
     * Created with the activity on the main thread, so runnables posted to it run after the
     * current callback ends, on the thread that may touch dialogs.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set from the binder on connect and set to null only in onDestroy. Most paths test it for
     * null before use, because the connection may not have come yet.
     */
    private AudioService audioService;
    /**
     * Set from bindService's result, so onStart binds only once and onStop unbinds only what was
     * bound.
     */
    private boolean audioBound;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The sync started by the last cache connect. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * This screen's list. When the service already holds the same list, the connection callback
     * replaces this field with the service's object, so both then share one list.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, set when the options menu is created and null before that.
     */
    private MenuItem refreshItem;
    /** True when the refresh spinner was asked for before the menu existed. */
    private boolean startProgressWhenReady;
    /** Cleared on stop and on play, so that the next update shows the service's title again. */
    private TextView trackTitleView;
    /**
     * The text last written into the title view. It is saved across recreation, and
     * isTrackTitleShown compares it with the no-track text.
     */
    private String statusText;
    /**
     * Flipped on every blink tick. The tick that finds it true shows the elapsed time, the next
     * one hides it.
     */
    private boolean blinkVisible;
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * String resource id of the app label. It is -1 until onCreate sets it, and describePlaying
     * uses it as the last fallback.
     */
    private int appId = -1;
    /** The sound request waiting for a permission; -1 when none. Both are set and cleared together. */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /** The track whose info is being looked up, kept across recreation, and its lookup. */
    AudioItem trackInfoItem;
    /**
     * The running lookup, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    MetadataTask trackInfoTask;
    /**
     * What the track info dialog (2) shows; Audio59720TrackInfoListener and TrackInfoFallback fill
     * them too.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackScrollY;
    /**
     * True while dialog 2 is meant to be up. It is saved across recreation, gates the view filling
     * in onPrepareDialog, and is cleared by the dialog's OK and cancel.
     */
    boolean showingTrackInfo;
    /**
     * Dialog 2's inflated content; null until that dialog is created for the first time.
     */
    private View trackInfoView;
    /** The last stream whose lookup found nothing: it is not asked again. */
    volatile String lastError;

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands the service over through serviceReference, whose get can give null.
            // updatePlaybackUi runs before the null check, because it shows "no track" when there
            // is no service.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            updatePlaybackUi();
            if (audioService == null) {
                return;
            }
            // A paused track of this list makes the elapsed time blink right away, instead of
            // waiting for the next state broadcast.
            if (isCurrentPlaylistPlaying() && audioService.isPaused()) {
                startTimeBlink();
            }
            // The service's list is taken over when it is this screen's; a service without a list
            // gets this one; another screen's list is left alone. Playback starts only on request.
            if (playlist != null) {
                // The service's list is compared with this one. An empty service list counts as no
                // list and is replaced.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    refreshList();
                }
                // Reached only when this screen has a list. Without one, the service's start
                // position and auto-play are left as they were.
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            // The cache file is selected before the merge, so mergeAndDelete works against the
            // selected cache.
            cacheService.selectCache("audio_cache.dat");
            // Merges this screen's old cache file, if there is one.
            cacheService.mergeAndDelete("Audio59720_cache.dat");
            // A new sync runs on every connect. onStop cancels it, and the connect after the next
            // onStart runs another.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheService = null;
        }
    };

    /** Makes the elapsed time blink while paused. */
    private final BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Shows the time on ticks where blinkVisible is true and hides it on the others, then
            // flips the flag; two ticks make one on-off cycle.
            findViewById(R.id.time_current).setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /** Shows the position once a second while the service plays. */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The seek bar is looked up on every tick, so a missing view just ends the loop
            // without an exception.
            SeekBar seekBar = findViewById(R.id.seekbar);
            if (audioService != null && seekBar != null) {
                showPosition(audioService.getCurrentPosition());
                // Reschedules only while the service plays. A pause or stop ends the loop, and
                // updatePlaybackUi starts it again when playback resumes.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only while the service plays this list. setProgress calls
            // from code arrive with fromUser false and are ignored, so showPosition never seeks.
            if (fromUser && isCurrentPlaylistPlaying()) {
                audioService.seekTo(progress);
                // The time text follows the drag at once instead of waiting for the next position
                // broadcast.
                setText(R.id.time_current, TimeFormatter.formatTime(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio59720_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio59720_activity_title);

        // The controls are inflated into the stub here. With NO_ID the inflated root keeps the id
        // given in its own layout rather than taking one from the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        // All six controls go to onClick, which tells them apart by view id.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its rows, so data changes need no
        // relayout of the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Kept for describePlaying, which names the app when there is no track to share.
        appId = AppNameResolver.getAppNameResId(this);

        // A recreated screen gets its track info state and title text back. A non-null
        // trackInfoItem means a lookup was pending when the old instance was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfoKey);
            lastError = savedInstanceState.getString(LastBad7HtmlKey);
            trackInfoItem = savedInstanceState.getParcelable(GettingTrackInfoKey);
            trackTitle = savedInstanceState.getString(TrackInfoTitleKey);
            trackArtist = savedInstanceState.getString(TrackInfoArtistKey);
            trackAlbum = savedInstanceState.getString(TrackInfoAlbumKey);
            trackYear = savedInstanceState.getString(TrackInfoYearKey);
            trackShoutcast = savedInstanceState.getString(TrackInfoShoutcastKey);
            trackDescription = savedInstanceState.getString(TrackInfoDescriptionKey);
            trackScrollY = savedInstanceState.getInt(TrackInfoScrollYKey);
            statusText = savedInstanceState.getString(StatusTextKey);
            // A saved title shows again at once. Without one, the title keeps its layout text
            // until updatePlaybackUi runs in onStart.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }

        // A list still being loaded or expanded for the previous instance arrives by broadcast.
        if (!Audio59720_PlaylistManager.isLoadingOrExpanding(this)) {
            // With the info dialog up or a lookup pending, the saved list is taken whatever its age.
            loadPlaylist(showingTrackInfo || trackInfoItem != null ? 0L : MAX_AGE_MILLIS);
        } else if (Audio59720_PlaylistManager.isExpanding(this)) {
            // Only a running expansion turns the refresh spinner. A running load shows nothing
            // until its broadcast arrives.
            showRefreshAction();
        }

        // The volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
        // -1 colours the controls from the toolbar theme before any toolbar swatch is known.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background colour came, so the controls keep their own background.
        if (backgroundColor != -1) {
            findViewById(R.id.music_controls).setBackgroundColor(backgroundColor);
        }
        applyToolbarColors(textColor);
    }

    /**
     * -1 takes the text colour of the toolbar theme. Shuffle and repeat get its secondary colour,
     * which stands for "off".
     */
    private void applyToolbarColors(int color) {
        // The style is 0 when the theme has no toolbar_theme. primaryColor then keeps its last
        // value and secondaryColor equals it, so the indicators can no longer show on and off by
        // colour.
        int style = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
        if (color != -1) {
            primaryColor = color;
        } else if (style != 0) {
            primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, style));
        }
        secondaryColor = style != 0
                ? ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeAttributes(this, style), primaryColor) : primaryColor;
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            ((ImageView) findViewById(id)).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
            ((TextView) findViewById(id)).setTextColor(primaryColor);
        }
        // The indicators are recoloured last, because they read primaryColor and secondaryColor
        // just set.
        updateModeIndicators();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AdHelper.onActivityRestart();
        // An expansion that was not saved is run again; a saved list is loaded again in case this
        // one was dropped from memory.
        PlaylistStatus status = Audio59720_PlaylistManager.readStatus(this);
        // No other status changes anything here. The list still held in memory is used as it is.
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(MAX_AGE_MILLIS);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding is asynchronous, so the connection callbacks run later. updatePlaybackUi below
        // therefore shows either a service already held or "no track".
        if (!audioBound) {
            Intent bindIntent = new Intent("com.mivorio.dev452380.app456450.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
            // bindService gives false when the service cannot be bound. The flag then stays false,
            // onStop skips the unbind, and the next onStart tries again.
            audioBound = bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered here and unregistered in onStop, so only a started screen
        // reacts to broadcasts.
        IntentFilter audioFilter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        audioFilter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        audioFilter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        audioFilter.addAction(AudioService.BROADCAST_ERROR);
        audioServiceReceiver = new AudioServiceReceiver();
        broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);

        IntentFilter playlistFilter = new IntentFilter(Audio59720_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        playlistFilter.addAction(Audio59720_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        playlistFilter.addAction(Audio59720_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        playlistFilter.addAction(Audio59720_PlaylistManager.BROADCAST_ERROR);
        // An IntentFilter matches only if every category of the intent is in the filter, so adding
        // CATEGORY_DEFAULT lets intents carrying it through.
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);

        updatePlaybackUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so refreshList can return to the same row after a reload, a
        // refresh or recreation.
        saveScrollPosition();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending lookup starts again once the recreated screen brings back the progress dialog.
        if (trackInfoItem != null) {
            outState.putParcelable(GettingTrackInfoKey, trackInfoItem);
        }
        // lastError may be null. A null string is stored and read back as null, which lets the
        // next lookup go to the network.
        outState.putString(LastBad7HtmlKey, lastError);
        outState.putBoolean(ShowingTrackInfoKey, showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is up. Otherwise
        // the last stored value is saved, 0 after a new dialog.
        if (showingTrackInfo && trackInfoView != null) {
            trackScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt(TrackInfoScrollYKey, trackScrollY);
        outState.putString(TrackInfoTitleKey, trackTitle);
        outState.putString(TrackInfoArtistKey, trackArtist);
        outState.putString(TrackInfoAlbumKey, trackAlbum);
        outState.putString(TrackInfoYearKey, trackYear);
        outState.putString(TrackInfoShoutcastKey, trackShoutcast);
        outState.putString(TrackInfoDescriptionKey, trackDescription);
        outState.putString(StatusTextKey, statusText);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved with its order and current track.
        if (playlist != null && !Audio59720_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelled before the unbinds, since the task read cacheService and audioService from
        // this screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unregistered in every stop, matching the registration in every onStart.
        broadcastManager.unregisterReceiver(audioServiceReceiver);
        broadcastManager.unregisterReceiver(playlistReceiver);
        trackTitleView = null;
        // The spinner is collapsed here. onRestart starts a new expansion when the manager's
        // status is EXPANDED, which turns it on again.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled, and the pending marks are cleared after it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        clearTrackInfo();
        // Dropped only here, so the screen stops referring to the service once it is destroyed.
        audioService = null;
        super.onDestroy();
    }

    // ---------------------------------------------------------------------------------------------
    // The list and its manager

    /** The manager answers PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expansion. */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager reads the file name and maximum age from the extras. Its answer reaches
        // PlaylistManagerReceiver, which listens only between onStart and onStop.
        startService(new Intent(Audio59720_PlaylistManager.ACTION_LOAD, null, this, Audio59720_PlaylistManager.class)
                .putExtra(Audio59720_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(Audio59720_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis));
    }

    /**
     * The manager fills the empty list handed over with the resource arrays, saves it and answers
     * PLAYLIST_EXPANDED (or ERROR). The refresh spinner turns until then.
     */
    private void expandPlaylist() {
        // The new, empty list carries this class's name, the asset folder and the user's current
        // shuffle and repeat modes.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(getClass().getName(), STORAGE_PATH);
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // Handed over through the static field before the intent goes out, because the intent
        // itself carries only resource ids and the file name.
        Audio59720_PlaylistManager.setCurrentPlaylist(expander.build());
        startService(new Intent(Audio59720_PlaylistManager.ACTION_EXPAND, null, this, Audio59720_PlaylistManager.class)
                .putExtra(Audio59720_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio59720_track_files)
                .putExtra(Audio59720_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio59720_track_titles)
                .putExtra(Audio59720_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio59720_track_descriptions)
                .putExtra(Audio59720_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio59720_track_types)
                .putExtra(Audio59720_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(Audio59720_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        // The spinner turns until an EXPANDED or expansion ERROR broadcast hides it.
        showRefreshAction();
    }

    /** The list goes to the manager through its static current playlist. */
    private void savePlaylist() {
        // The field must be set before startService, because the save intent carries only the file
        // name. A later expansion or save overwrites it.
        Audio59720_PlaylistManager.setCurrentPlaylist(playlist);
        startService(new Intent(Audio59720_PlaylistManager.ACTION_SAVE, null, this, Audio59720_PlaylistManager.class)
                .putExtra(Audio59720_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE));
    }

    /**
     * Handles the manager's answers. A loaded or expanded list becomes this screen's list, a
     * missing one starts an expansion, and a failed expansion stops the spinner.
     */
    private class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED and EXPANDED share the takeover path. They differ only in the extra steps for
            // a loaded list and in which one hides the spinner.
            boolean loaded = Audio59720_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action);
            if (loaded || Audio59720_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                Playlist managed = Audio59720_PlaylistManager.getCurrentPlaylist();
                // A null list ends the takeover. For an expansion, the spinner is still hidden
                // below.
                if (managed != null) {
                    // The list comes without the user's modes, which the preferences hold.
                    managed.repeatMode = getRepeatMode();
                    managed.shuffleMode = getShuffleMode();
                    // Synced before the field changes, so the service gets the same object that
                    // becomes this screen's list.
                    syncServicePlaylist(managed);
                    playlist = managed;
                    refreshList();
                    if (loaded) {
                        // The loaded list is saved straight back; an expanded one was saved by the manager.
                        savePlaylist();
                        updatePlaybackUi();
                        if (isCurrentPlaylistPlaying() && audioService.isPaused()) {
                            startTimeBlink();
                        }
                    }
                }
                // Only an expansion turns the spinner on, so only its answer turns it off.
                if (!loaded) {
                    hideRefreshAction();
                }
            } else if (Audio59720_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved list leads to building a new one from the resource arrays, and
                // that expansion turns on the spinner.
                expandPlaylist();
            } else if (Audio59720_PlaylistManager.BROADCAST_ERROR.equals(action)
                    && PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(Audio59720_PlaylistManager.EXTRA_STATUS))) {
                // Only an expansion error stops the spinner. An ERROR broadcast with any other
                // status changes nothing here.
                hideRefreshAction();
            }
        }
    }

    /**
     * Hands a newly loaded or expanded list to the service, unless it plays another screen's list.
     * The track it plays stays the list's current one, found by item or else by its URI.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service bound yet, the connection callback hands the list over later.
        if (audioService == null) {
            return;
        }
        Playlist current = audioService.getPlaylist();
        if (current != null) {
            if (!current.isSamePlaylist(newPlaylist)) {
                return;
            }
            Playlist.checkState();
            AudioItem playing = audioService.getCurrentItem();
            // The service list's current index is kept only if it still holds the playing track.
            // Otherwise the playing item is looked up in the new list, first with indexOf, then by
            // URI. Example: index 2 holds another track than the one playing, and the new list has
            // the playing track's URI at 5, so 5 becomes current.
            int index = current.getCurrentIndex();
            if (index == -1 || !AudioItem.areSameTrack(current.getItem(index), playing)) {
                index = playing == null ? -1 : newPlaylist.indexOf(playing);
                if (index == -1 && playing != null) {
                    index = newPlaylist.indexOfUri(playing.uri);
                }
            }
            // An index of -1 or one outside the new list leaves the new list's own current index
            // unchanged.
            if (newPlaylist.isValidIndex(index)) {
                newPlaylist.setCurrentIndex(index);
            }
            // The new list takes over the service's playback state.
            newPlaylist.playerState = audioService.getPlaybackState();
        }
        // Also reached when the service had no list at all. The new list is then handed over as it
        // is, with its own current index.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    private void refreshList() {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            // The adapter is created once, with this screen as click and context menu listener.
            // Later lists only replace its data.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio59720));
        } else {
            adapter.setPlaylist(playlist);
        }
        // Every refresh scrolls back to the row saved last.
        restoreScrollPosition();
    }

    private void notifyListChanged() {
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private void restoreScrollPosition() {
        // getPreferences is this activity's own file, separate from the shared mode preferences.
        // With nothing saved, the list scrolls to the first row.
        layoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));
    }

    /** Keeps the first row that is wholly visible, in this screen's own preferences. */
    private void saveScrollPosition() {
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION, given when no row is wholly visible or the list is empty, is stored as 0.
        // commit writes before returning.
        getPreferences(Context.MODE_PRIVATE).edit()
                .putInt("listIndex", listIndex == RecyclerView.NO_POSITION ? 0 : listIndex).commit();
    }

    // ---------------------------------------------------------------------------------------------
    // Playing and the controls

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds this list, even while it is paused or stopped. The name
        // does not mean that audio is playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index, meaning the row has no adapter position, is ignored.
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    /** Selects the row and, once the list shows and the service is bound, plays it. */
    private void playTrackAt(int index) {
        // The selection moves even when nothing can be played yet, so a later play starts from
        // this row.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Without an adapter, an item at that index or a bound service, only the selection
        // changes.
        if (adapter != null && adapter.getItem(index) != null && audioService != null) {
            // The service gets this list on every row click, replacing whatever list it held, and
            // auto-play is switched off before the play request.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // The service supplies its own play action; the row index goes along in the intent for
            // the service to start.
            startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, index));
            trackTitleView = null;
            updatePlaybackUi();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play:
                // Plays this list's current track (the first when none), or resumes it.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                            .putExtra(AudioService.EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0)
                            .putExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
                }
                break;
            case R.id.prev:
            case R.id.next: {
                // The service steps while it plays this list; otherwise the selection moves.
                boolean next = v.getId() == R.id.next;
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(next ? audioService.getNextAction() : audioService.getPreviousAction(),
                            null, this, AudioService.class));
                } else if (playlist != null) {
                    if (next) {
                        playlist.advance(Playlist.AdvanceType.MANUAL);
                    } else {
                        playlist.previous();
                    }
                    // Only the rows are redrawn; nothing plays until play is pressed.
                    notifyListChanged();
                } else {
                    // There is neither a list here nor a service playing it, so the user is told
                    // there is no list.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle:
                // Any stored mode other than SEQUENTIAL counts as on, so pressing the indicator
                // switches it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, R.string.audio_shuffle_is_on);
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, R.string.audio_shuffle_is_off);
                }
                break;
            case R.id.indicator_repeat:
                // OFF, then the current track, then all tracks, then OFF again.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, R.string.repeating_all_songs);
                        break;
                    default:
                        setRepeatMode(Playlist.RepeatMode.OFF, R.string.repeat_is_off);
                        break;
                }
                break;
        }
    }

    /** Follows the service while it plays this screen's list. */
    private class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts while the service holds another screen's list are dropped, so playing
            // that list does not change this screen's controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            String action = intent.getAction();
            if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
                // valueOf throws for a missing or unknown name, so the extra must always be one of
                // PlaybackState's names.
                switch (AudioService.PlaybackState.valueOf(intent.getStringExtra(AudioService.EXTRA_STATE))) {
                    // A new track is starting. The title updates, pause shows, the blink stops and
                    // the time goes back to 0:00.
                    case Preparing:
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        showPosition(0);
                        break;
                    case Stopped:
                        showPosition(0);
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is blanked, unless it shows the no-track text.
                        if (isTrackTitleShown()) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi reads duration and position and starts the once-a-second
                    // updater again.
                    case Playing:
                        updatePlaybackUi();
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                }
                // Rows are redrawn after every state change, so they show the new state.
                notifyListChanged();
            } else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
                showPosition(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));
            } else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // No text shows the no-track text; a stopped service blanks the title as above.
                String text = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                // Example: an empty text shows the no-track text. A real text that arrives while
                // the service is stopped blanks the title if it already showed a track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService.isStopped() && isTrackTitleShown()) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (AudioService.BROADCAST_ERROR.equals(action)) {
                // An error without a message leaves the title as it is.
                String message = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /** Shows the service's track, position and duration while it plays this list; else no track. */
    private void updatePlaybackUi() {
        // Called on start, on connect, on play, on Playing broadcasts and after a load. It is the
        // one place that puts the controls back to "no track".
        SeekBar seekBar = findViewById(R.id.seekbar);
        if (isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            // The seek listener is attached only here, so drags do nothing until the service plays
            // this list.
            seekBar.setOnSeekBarChangeListener(seekListener);
            if (audioService.isTrackLoaded()) {
                // The maximum is set before the position, so setProgress is not clamped to an
                // earlier track's shorter duration.
                seekBar.setMax(audioService.getDuration());
                // An error message that a broadcast set stays until the next start or play.
                if (trackTitleView == null || !isTrackTitleShown()) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                showPosition(audioService.getCurrentPosition());
                // A negative duration, one not known yet, shows 0:00.
                setText(R.id.time_total, TimeFormatter.formatTime(Math.max(audioService.getDuration(), 0)));
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // The service holds this list but no track is loaded. The bar rests at 0, and the
                // time texts keep whatever they showed.
                seekBar.setProgress(0);
            }
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        seekBar.setEnabled(false);
        showPosition(0);
        setText(R.id.time_total, "0:00");
        updatePlayPauseButtons(false);
        setTrackTitle(getString(R.string.no_track));
        stopTimeBlink();
        // Rows are redrawn so none still shows a playing state from before.
        notifyListChanged();
    }

    /** -1 (no position yet) shows 0:00. */
    private void showPosition(int position) {
        ((SeekBar) findViewById(R.id.seekbar)).setProgress(Math.max(position, 0));
        setText(R.id.time_current, TimeFormatter.formatTime(Math.max(position, 0)));
    }

    /** Pause shows only while this list plays, play otherwise. */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        findViewById(R.id.play).setVisibility(showPause ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /** True while the title shows a track's text or a message rather than the no-track text. */
    private boolean isTrackTitleShown() {
        // An empty title also counts as shown, since it differs from the no-track text.
        return statusText != null && !statusText.equals(getString(R.string.no_track));
    }

    private void setTrackTitle(String status) {
        statusText = status;
        // The view is also kept, and updatePlaybackUi takes a non-null view as a sign that a title
        // was set since the last stop or play.
        trackTitleView = findViewById(R.id.track_title);
        trackTitleView.setText(status);
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    private void startTimeBlink() {
        blinker.start();
    }

    private void stopTimeBlink() {
        blinker.stop();
        // The time is left visible, because the blink may have stopped on a hidden tick.
        findViewById(R.id.time_current).setVisibility(View.VISIBLE);
    }

    // ---------------------------------------------------------------------------------------------
    // Shuffle and repeat, kept in the preferences that the playlist screens share

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // An absent key reads as SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf
        // throw.
        return Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private Playlist.RepeatMode getRepeatMode() {
        // An absent key reads as OFF. A stored name that is not a RepeatMode makes valueOf throw.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /** SHUFFLE shuffles this list, and the service's list unless it already shares its order. */
    private void setShuffleMode(Playlist.ShuffleMode mode, int messageId) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle runs every time SHUFFLE is chosen, even when it was on already, so
                // choosing it again reorders the list. SEQUENTIAL only changes the mode and keeps
                // the current order.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is not shuffled a second time when sharesOrderWith reports that
            // it follows this list's order, as when both are one object.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sharesOrderWith(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        saveMode("PLAYLIST_MODE", mode, messageId);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, int messageId) {
        if (audioService != null) {
            // The service is told through its setter, while this list's field is set directly.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        saveMode("REPEAT_MODE", mode, messageId);
    }

    /** Stores a mode under its key and shows it on the indicators, with a toast unless messageId is 0. */
    private void saveMode(String key, Enum<?> mode, int messageId) {
        // updateModeIndicators reads the mode back from the preferences, so it must be stored
        // before the indicators update.
        getPrefs().edit().putString(key, mode.name()).commit();
        updateModeIndicators();
        if (messageId != 0) {
            Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
        }
    }

    /** An indicator that is on takes the primary colour; repeating one track has its own icon. */
    private void updateModeIndicators() {
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        shuffle.setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? primaryColor : secondaryColor,
                PorterDuff.Mode.SRC_IN);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        ImageView repeat = findViewById(R.id.indicator_repeat);
        repeat.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK
                ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        // Both repeat modes that are on take the primary colour; only ONE_TRACK also changes the
        // icon.
        repeat.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? secondaryColor : primaryColor, PorterDuff.Mode.SRC_IN);
    }

    // ---------------------------------------------------------------------------------------------
    // The options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share always shows on the toolbar with its own icon, whatever the menu resource says.
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        MenuItem share = menu.findItem(R.id.share);
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        share.setIcon(R.drawable.ic_share_black_24dp);
        refreshItem = menu.findItem(R.id.refresh);
        if (startProgressWhenReady) {
            showRefreshAction();
        }
        // Handed to the base class, with the inflater and false, to finish the menu.
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs every time the menu opens, so the checked items follow changes made with the
        // indicator buttons.
        checkSubMenuItem(menu, R.id.shuffle_mode,
                getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        checkSubMenuItem(menu, R.id.repeat_mode, repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
        return super.onPrepareOptionsMenu(menu);
    }

    private static void checkSubMenuItem(Menu menu, int menuId, int itemId) {
        SubMenu subMenu = menu.findItem(menuId).getSubMenu();
        // Only the matching item is checked here; nothing here unchecks the others.
        subMenu.findItem(itemId).setChecked(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // There is no jump here; the user always gets the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.shuffle_mode_off:
                // A message id of 0 means menu choices show no toast, unlike the indicator
                // buttons.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 0);
                return true;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 0);
                return true;
            case R.id.repeat_mode_off:
                setRepeatMode(Playlist.RepeatMode.OFF, 0);
                return true;
            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 0);
                return true;
            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 0);
                return true;
            case R.id.refresh:
                // The scroll position is saved before the rebuild, so the new list comes back to
                // the same row.
                saveScrollPosition();
                expandPlaylist();
                return true;
            case R.id.share:
                shareText(describePlaying());
                return true;
            case R.id.stop:
                if (audioService != null) {
                    // Sends the service its stop action. The title is blanked when the Stopped
                    // broadcast comes.
                    startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
                }
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * The track the service plays (with its URL when that can be shared), else this list's
     * current track, else the app.
     */
    private String describePlaying() {
        // Example: a loaded track with text "Song" and a shareable item gives listening_to filled
        // with "Song", then a space and the URI. A loaded track with no text but a shareable item
        // gives the URI alone.
        String message = "";
        if (audioService != null && audioService.isTrackLoaded()) {
            String nowPlaying = audioService.getNowPlayingText();
            // The no-track text counts as no text, so it is never shared.
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                message = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isShareable()) {
                message += (message.length() > 0 ? " " : "") + item.uri;
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            message = describeTrack(playlist.getCurrentItem());
        }
        // Last resort: the app name, in the same listening_to format.
        return message.length() > 0 ? message : getString(R.string.listening_to, AppNameResolver.getAppName(this, appId));
    }

    /**
     * The title, then album, year and artist in parentheses where known, then the URL where it can
     * be shared: "Song (Live, 1999, Band) http://...". Without a title, the URL alone.
     */
    private String describeTrack(AudioItem item) {
        // Without a title the URI is used, shareable or not; a null URI gives an empty text.
        String text = item.uri != null ? item.uri : "";
        if (item.title != null && item.title.length() > 0) {
            StringBuilder details = new StringBuilder();
            for (String detail : new String[] {item.album, item.year, item.artist}) {
                if (detail != null && detail.length() > 0) {
                    details.append(details.length() > 0 ? ", " : "").append(detail);
                }
            }
            // Album, year and artist are joined in that order with ", ", and blank ones are
            // skipped. The URI is added only when the item is shareable.
            text = item.title + (details.length() > 0 ? " (" + details + ")" : "")
                    + (item.isShareable() ? " " + item.uri : "");
        }
        return getString(R.string.listening_to, text);
    }

    private void shareText(String text) {
        // A plain-text ACTION_SEND; the system picks or asks for the receiving app.
        startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
    }

    private void showRefreshAction() {
        if (refreshItem != null) {
            // Expanding the refresh item's action view shows the progress; collapseActionView in
            // hideRefreshAction ends it.
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // A remembered request is dropped too, so a menu created later shows no spinner.
        startProgressWhenReady = false;
    }

    // ---------------------------------------------------------------------------------------------
    // The context menu: track info (group 6), ringtone, notification and alarm (1-3), share (4).
    // Each item's id is its row.

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Adds nothing when there is no list or no item at that index.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            // A ringtone needs a phone.
            if (isCellularAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            // Notification and alarm sounds are offered on every device.
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        // The item is looked up again, so a list replaced since the menu opened can give another
        // track, or null, at that index.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        switch (menuItem.getGroupId()) {
            case 6:
                // The progress dialog's prepare starts the lookup.
                if (item != null) {
                    // Set before showDialog, because the dialog's prepare reads it to start the
                    // lookup.
                    trackInfoItem = item;
                    showDialog(3);
                }
                return true;
            case 1:
            case 2:
            case 3:
                // Changing a sound needs the right to change settings first, then storage.
                if (canWriteSettings()) {
                    requestSoundPermission(menuItem.getGroupId(), index);
                } else {
                    requestSettingsPermission(menuItem.getGroupId(), index);
                }
                return true;
            case 4:
                if (item != null) {
                    shareText(describeTrack(item));
                } else {
                    // The row no longer has a track.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    private boolean isCellularAvailable() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a phone; only PHONE_TYPE_NONE means there
        // is none.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (M) this right needs no runtime grant.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private void clearPendingRequest() {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /** Asks the user, then opens the system's write-settings screen; onActivityResult goes on. */
    private void requestSettingsPermission(int type, int index) {
        // The request is stored first, because it has to last through the trip to the system
        // settings screen.
        pendingRequestType = type;
        pendingTrackIndex = index;
        showConfirmDialog(R.string.write_settings_permission_request, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The package URI opens the setting for this app alone; onActivityResult
                    // receives the return.
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                            Uri.parse("package:" + getPackageName())), WRITE_SETTINGS_REQUEST);
                } else {
                    // Cancel drops the request.
                    clearPendingRequest();
                }
            }
        });
    }

    /**
     * Sets the sound at once with the storage permission; without it asks for it, first explaining
     * why when the user refused before. onRequestPermissionsResult goes on.
     */
    private void requestSoundPermission(final int type, int index) {
        // Stored before asking, because onRequestPermissionsResult reads the track index back from
        // pendingTrackIndex.
        pendingRequestType = type;
        pendingTrackIndex = index;
        final String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (ContextCompat.checkSelfPermission(this, storage[0]) == PackageManager.PERMISSION_GRANTED) {
            // The permission is held already, so the sound is set at once and the request dropped.
            setSystemSound(index, SOUND_TYPES[type]);
            clearPendingRequest();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, storage[0])) {
            showConfirmDialog(R.string.file_save_permission_request, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The sound type (1 to 3) is the request code, which is how the result
                        // finds the sound again.
                        ActivityCompat.requestPermissions(Audio59720.this, storage, type);
                    } else {
                        clearPendingRequest();
                    }
                }
            });
        } else {
            // This covers both a first request and a user who chose not to be asked again; the
            // system request is made directly.
            ActivityCompat.requestPermissions(this, storage, type);
        }
    }

    /** OK and cancel share the listener; backing out clears the pending request. */
    private void showConfirmDialog(int messageId, DialogInterface.OnClickListener listener) {
        // Built directly rather than through showDialog, so it is not restored when the screen is
        // recreated.
        new AlertDialog.Builder(this)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        clearPendingRequest();
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are this screen's sound requests; any other code goes to the base class.
        if (requestCode >= 1 && requestCode <= 3) {
            // An empty result, an interrupted request, or a denial sets nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The track index comes from the stored request and the sound type from the
                // request code.
                setSystemSound(pendingTrackIndex, SOUND_TYPES[requestCode]);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared in every case, for other codes as well.
        clearPendingRequest();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            // A request that was not dropped meanwhile goes on once the setting is granted.
            if (canWriteSettings() && pendingRequestType != -1 && pendingTrackIndex != -1) {
                // Goes on with the storage step. The result code is not used, only whether the
                // right is now held.
                requestSoundPermission(pendingRequestType, pendingTrackIndex);
            } else {
                clearPendingRequest();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String getSoundTypeName(int sound) {
        // Any type other than ringtone or notification is named as an alarm.
        return getString(sound == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
                : sound == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
    }

    /**
     * Refuses without storage, for a live stream and for a ringtone on a device without a phone;
     * else SetRingtoneService copies the track and makes it the sound.
     */
    private void setSystemSound(int index, int sound) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // The checks run in this order, so missing storage is reported before a missing list or
        // item.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(sound)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (item.playerType.isStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(sound)), Toast.LENGTH_LONG).show();
        } else if (sound == RingtoneManager.TYPE_RINGTONE && !isCellularAvailable()) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            // The item, the list's folder and the sound type go to SetRingtoneService; nothing
            // else happens on this screen.
            startService(new Intent(this, SetRingtoneService.class)
                    .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                    .putExtra(SetRingtoneService.AUDIO_FOLDER, playlist.folder)
                    .putExtra(SetRingtoneService.RINGTONE_TYPE, sound));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Track info: dialog 3 shows while the lookup runs, dialog 2 shows what it found

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The view is kept in a field so updateTrackInfoViews can fill it on every prepare.
            // The dialog itself is created once and reused by later showDialog(2) calls.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // Closing it either way keeps a recreated screen from showing it again.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so a recreated screen does not
                            // refill a dialog the user closed.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        if (id == 3) {
            // Created anew whenever removeDialog(3) has dropped the previous one, so each lookup
            // gets a fresh dialog.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Backing out stops the lookup.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        clearTrackInfo();
                        // Removed rather than just closed, so the next lookup builds a fresh
                        // dialog.
                        removeDialog(3);
                    }
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2's views are filled only while showingTrackInfo is true.
        if (id == 2 && showingTrackInfo) {
            updateTrackInfoViews();
        } else if (id == 3) {
            lookUpTrackInfo();
        }
    }

    /**
     * Each prepare of the progress dialog starts a lookup for trackInfoItem: a stream's station
     * status (StreamInfoListener), a bundled or remote file's tags (TrackInfoListener). The dialogs
     * change only once the prepare is over, so what would show at once is posted (TrackInfoFallback,
     * TrackInfoError).
     */
    private void lookUpTrackInfo() {
        // The field is read once. A null item gets the error runnable, which closes the dialog and
        // shows a toast.
        AudioItem item = trackInfoItem;
        if (item == null) {
            handler.post(new Audio59720TrackInfoError(this));
        } else if (item.playerType.isStream()) {
            // A stream with no URI, or whose URI equals lastError, skips the network. It goes
            // straight to showTrackInfo with empty metadata, which leads to the fallback.
            if (item.uri != null && !item.uri.equals(lastError)) {
                StreamMetadataTask task = new StreamMetadataTask(new Audio59720StreamInfoListener(this, item));
                // Stored before execute, so a cancel from the dialog can reach the task.
                trackInfoTask = task;
                task.execute(item.uri);
            } else {
                showTrackInfo(item, TrackMetadata.empty());
            }
        } else if (item.isAsset()) {
            try {
                // openFd works only for assets stored uncompressed. A compressed or missing asset
                // throws an IOException and leads to the fallback.
                AssetFileDescriptor descriptor = getAssets().openFd(STORAGE_PATH + "/" + item.uri);
                AssetMetadataTask task = new AssetMetadataTask(new Audio59720TrackInfoListener(this, item));
                trackInfoTask = task;
                task.execute(descriptor);
            } catch (IOException e) {
                // The pending marks are cleared before the fallback is posted.
                clearTrackInfo();
                handler.post(new Audio59720TrackInfoFallback(this, item));
            }
        } else {
            // Anything that is neither a stream nor an asset is read from its URI.
            UriMetadataTask task = new UriMetadataTask(new Audio59720TrackInfoListener(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    /**
     * A stream's info: its title with the station's song, and the station's status. A station
     * that gives nothing is not asked again for this stream; the item's title and description show.
     */
    void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Cleared first, so the lookup counts as finished whichever way this method ends.
        clearTrackInfo();
        // The empty case is tested with ==, so only the object empty() returns counts as empty.
        // Other metadata goes on to build the texts even if its fields are blank.
        if (metadata == null || metadata == TrackMetadata.empty()) {
            // The next lookup for this stream skips the network, because lookUpTrackInfo compares
            // the URI with lastError.
            lastError = item.uri;
            handler.post(new Audio59720TrackInfoFallback(this, item));
            return;
        }
        removeDialog(3);
        String line = System.getProperty("line.separator");
        // Example: item "Radio" with song "Tune" gives "Radio", two line breaks, then "Tune". An
        // empty song title gives "Radio" alone.
        trackTitle = metadata.getSongTitle().length() > 0 ? item.title + line + line + metadata.getSongTitle() : item.title;
        // Streams have no tags, so artist, album and year are blanked and their sections hide.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        // Five lines: online or offline by whether streamStatus is nonzero, then current and
        // unique listeners, peak, maximum and bitrate, each through its string resource.
        trackShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + line + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                + line + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                + line + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                + line + getString(R.string.metadata_bitrate, metadata.bitrate);
        trackDescription = item.description;
        prepareTrackInfoDialog();
        // Set before showDialog, because onPrepareDialog fills the views only while it is true.
        showingTrackInfo = true;
        showDialog(2);
    }

    /** The lookup is over: nothing is pending any more. */
    void clearTrackInfo() {
        // Does not cancel the task; callers that need it cancelled call cancel first.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** A newly shown info dialog starts at the top of its description. */
    void prepareTrackInfoDialog() {
        trackScrollY = 0;
    }

    /** Writes the track info into dialog 2's views; an empty section is hidden. */
    void updateTrackInfoViews() {
        // There is nothing to fill before dialog 2 has been created.
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
        // A null or empty field hides its heading, line and text together.
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackDescription);
        // Scrolled once the dialog is laid out with the new text.
        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
        // Posted so the scroll happens after the new text is laid out; scrolling at once could be
        // cut short by the old content height.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, trackScrollY);
            }
        });
    }

    private void showSection(int headingId, int lineId, int textId, String text) {
        // Null and empty both count as no text.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = trackInfoView.findViewById(textId);
        textView.setVisibility(visibility);
        textView.setText(text);
    }

    // ---------------------------------------------------------------------------------------------
    // The download cache

    private boolean isCachedFileAvailable(String fileName) {
        // False without a bound cache service or without a file name; otherwise the file the cache
        // names for it must exist.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Brings the cache entries of this list in line with their files and with the playback: a
     * download mark stays only while caching is on and the file is there, queued downloads start
     * when the policy allows, and only the track the service plays keeps a playing state.
     */
    private class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // The fields are copied once, so a change on the main thread during the loop does not
            // switch objects halfway. The objects themselves are still shared.
            Playlist list = playlist;
            AudioCacheService cache = cacheService;
            AudioService audio = audioService;
            // With no list yet or no cache bound there is nothing to sync, and the rows are not
            // redrawn.
            if (list == null || cache == null) {
                return false;
            }
            boolean changed = false;
            boolean cachingEnabled = CachePolicy.isCacheEnabled();
            boolean canDownload = CachePolicy.isAutoDownloadEnabled();
            // Only a track of this list counts as playing. A service holding another list leaves
            // playing null.
            AudioItem playing = audio != null && list.isSamePlaylist(audio.getPlaylist()) ? audio.getCurrentItem() : null;
            // isCancelled is checked for every row, so onStop's cancel ends the loop between rows.
            for (int i = 0; i < list.size() && !isCancelled(); i++) {
                AudioItem item = list.getItem(i);
                String url = item.uri;
                boolean isCurrent = item.isSameTrack(playing);
                if (cache.hasEntry(url)) {
                    CacheItem entry = cache.getCacheItem(url);
                    // The state is read once before any change below, so the later tests see the
                    // state the entry had on entry.
                    CacheItem.CacheState state = entry.state;
                    boolean fileKept = cachingEnabled && isCachedFileAvailable(entry.fileName);
                    // A row marked downloaded whose file is gone, or whose caching is off, is
                    // unmarked. A DOWNLOADED state without the mark gets the mark when the file is
                    // kept, and is reset to NONE otherwise.
                    if (entry.downloaded) {
                        if (!fileKept) {
                            cache.setComplete(url, false);
                            changed = true;
                        }
                    } else if (state == CacheItem.CacheState.DOWNLOADED) {
                        if (fileKept) {
                            cache.setComplete(url, true);
                        } else {
                            cache.setState(url, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    }
                    // Without a service, queued downloads stay queued and playing states stay as
                    // they are.
                    if (audio != null) {
                        if (canDownload && state == CacheItem.CacheState.QUEUED) {
                            // Streams and items that cannot be downloaded stay queued.
                            if (item.isDownloadable() && !item.playerType.isStream()) {
                                cache.download(url);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && !isCurrent) {
                            cache.setState(url, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }
                }
                // Paused comes first, then streaming, then playing. This runs for the current row
                // whether or not it had a cache entry.
                if (isCurrent && (audio.isPlaying() || audio.isPaused())) {
                    cache.setState(url, audio.isPaused() ? CacheItem.CacheState.PAUSED
                            : audio.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                    changed = true;
                }
            }
            // True when any entry changed; starting a download does not count.
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // AsyncTask does not call onPostExecute after a cancel, so a cancelled sync redraws
            // nothing.
            if (changed) {
                notifyListChanged();
            }
        }
    }
}
