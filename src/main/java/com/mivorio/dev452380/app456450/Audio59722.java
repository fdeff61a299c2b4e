package com.mivorio.dev452380.app456450;

import android.Manifest;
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
import android.graphics.drawable.Drawable;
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
 * The activity is the click listener for every control button and the item-click and context-menu
 * listener for PlaylistAdapter rows, so taps reach it through onClick, onItemClick,
 * onCreateContextMenu and onContextItemSelected. The audio service may be bound or not at any
 * moment, so handlers check audioService for null before each use.
 */
public class Audio59722 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean debugLogging = true;
    /**
     * One static checker is shared by all instances; isParentReachable passes it this activity and
     * the fixed style name "material".
     */
    private static MivorioActivity.NavigationHelper parentReachabilityChecker = new MivorioActivity.NavigationHelper();

    /**
     * Builds the analytics event name by lower-casing "Audio" and appending "_event", which gives
     * "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 means the resource id of the app name has not been looked up yet; onCreate resolves it
     * once and the share actions use it for the fallback text.
     */
    int appNameResId = -1;
    /**
     * pendingRequestType and pendingRequestValue carry one ringtone request across the permission
     * dialogs and screens. The type is 1 (ringtone), 2 (notification) or 3 (alarm) and also serves
     * as the permission request code; the value is a playlist position. Both are reset to -1
     * whenever a request finishes or is refused.
     */
    private int pendingRequestType = -1;
    private int pendingRequestValue = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Mirrors the last text passed to setTrackTitle. It is saved under StatusText, and
     * updateControls and the receivers compare it with the no_track string to decide whether to
     * overwrite or blank the title.
     */
    private String statusText;

    /**
     * A single Toast is reused by showToast so a new shuffle or repeat message replaces the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Default tints used until applyThemeColors runs; secondaryColor is the dimmer tint for the
     * shuffle and repeat indicators when those modes are off.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * A textColor of -1 means "take it from the toolbar theme attribute"; any other value is used
     * as given. Play, pause, previous, next, the title and both time labels are tinted with the
     * primary colour, and the shuffle and repeat indicators with the secondary one. Views absent
     * from the layout are skipped.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context themeContext = ThemeUtils.getThemeAttributes(this, themeResId);
                primaryColor = ThemeUtils.getTextColor(themeContext);
            }
        } else {
            primaryColor = textColor;
        }

        // Without a toolbar theme attribute the secondary colour stays equal to the primary one.
        secondaryColor = primaryColor;

        int themeResId = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themeContext = ThemeUtils.getThemeAttributes(this, themeResId);
            secondaryColor = ThemeUtils.getSecondaryTextColor(themeContext, primaryColor);
        }

        ImageView imageView;
        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * bindRequested is set as soon as bindService is called and serviceBound only once the
     * connection arrives. onStart checks both so a bind still in flight is not repeated, and
     * onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Receives the audio service and reconciles it with the list shown here. An empty service is
     * given this list without auto-play; a service already on the same list wins, and its instance
     * replaces ours so indexes and play state agree; a service on another list is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service arrives through the binder's serviceReference. Every use below checks
            // audioService for null first.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null) {
                // A connection that finds this list paused restarts the blinking time label, as
                // the Paused broadcast would.
                if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist apl = audioService.getPlaylist();
                // The service has nothing queued, so it takes this list, starting at position 0
                // with auto-play off; playback begins only on a later play request.
                if (apl == null || apl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(apl)) {
                    // The service's own instance is adopted and pushed into the adapter so row
                    // highlights follow the track the service is really on.
                    playlist = apl;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(apl);
                    }
                }
                // A track number passed as the AutoPlayTrack extra is played once the service
                // exists and is then cleared, so a reconnection does not replay it; otherwise a
                // pending auto-play starts at track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The icons are redrawn here because getShuffleMode and getRepeatMode can fall back to
            // the service's modes once it is connected.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }

    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Connection to the download cache. On connect it selects the cache file, calls mergeAndDelete
     * with the activity's own cache file name, and then starts CacheSyncTask; the task needs
     * audioCacheService set, so it is started here rather than in onStart, and onStop cancels it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio59722_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio59722.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A lost cache connection also clears cacheClient and cacheBound, so the next onStart
            // binds again.
            cacheClient = null;
        }
    };

    /**
     * Feature switches for the context menu: each one both hides its menu entry in
     * onCreateContextMenu and ignores the matching selection in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar.
     */
    private boolean shareActionEnabled = true;

    /**
     * Root view of the track-info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; it is null until dialog 2 has been created once.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description inside the track-info dialog; it is captured in
     * onSaveInstanceState and reapplied after the dialog is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose details are being fetched while the progress dialog (id 3) is open. It is
     * saved under GettingTrackInfo so a recreated activity can start the fetch again, and it is
     * cleared on success, error and cancel.
     */
    AudioItem pendingInfoItem;
    /**
     * The last error response or uri that failed a metadata fetch. isNewHtml compares against it
     * so the same failure is shown once and then answered with the built-in item data. It is
     * volatile because task callbacks and the UI thread both touch it.
     */
    volatile String lastBadHtml;
    /**
     * The running metadata task, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * True while the track-info dialog is up; saved so recreation shows it again, and set false by
     * its OK and cancel handlers.
     */
    boolean showingTrackInfo;

    /**
     * When set, refreshList or the service connection starts track 0 once both the list and the
     * service are there, and then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainedInstance;
    /**
     * Whether the resource arrays describe a list that needs background expansion; it decides
     * between a manager load and a direct build, and whether onStop saves the list.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Whether the toolbar keeps its refresh item; saved under NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * Records that the refresh indicator was asked for before the menu item existed; saved under
     * StartProgressWhenActionReady.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * Next visibility the blink runnable will apply to the current-time label; it flips on every
     * run.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the UI thread with the activity, so work posted from metadata-task callbacks runs
     * there.
     */
    private final Handler handler = new Handler();

    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    private Playlist playlist;
    /**
     * Index requested by the AutoPlayTrack intent extra, or -1 when none; it is consumed once by
     * refreshList or the service connection.
     */
    private int autoPlayTrack = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private AudioCacheClient cacheClient;

    /* The rotation of this display, if known. Otherwise -1. */
    private int displayRotation = -1;

    /**
     * Request code 50 is the system write-settings screen opened by requestSettingsPermission. On
     * return the permission is checked again: if granted, the remembered ringtone request
     * continues into the storage check; if not, it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1) {
                    if (pendingRequestValue != -1) {
                        startRingtoneRequest(pendingRequestType, pendingRequestValue);
                    }
                }
            } else {
                pendingRequestType = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // Each control button is routed by view id; ids not listed here are ignored.
        switch (v.getId()) {

            // Play hands this list to the service and starts at the list's current index, or at 0
            // when there is no list, so a track picked with previous and next while stopped is the
            // one that plays.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev452380.app456450.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(actionIntent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(actionIntent);
                }
                break;
            }
            // With the service on this list it moves the playback; otherwise only the local
            // current index moves and the list is redrawn so the highlight follows.
            case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    Intent actionIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(actionIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Same split as previous: the service skips when it holds this list, else only the
            // local index advances, counted as a manual advance.
            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent actionIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(actionIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Toggles between the two shuffle modes; any mode other than SEQUENTIAL, including
            // SHUFFLE, switches to SEQUENTIAL.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                switch (currentMode) {
                    case SEQUENTIAL: {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    }
                    default: {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                    }
                }
                break;
            }
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, showing a toast at each
            // step.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * The item id carries the playlist position given in onCreateContextMenu, and the group id
     * selects the action. An id of -1 and unknown groups go to the base class; every listed group
     * returns true, even when its feature switch makes it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selection = item.getItemId();
        if (selection != -1) {

            switch (item.getGroupId()) {
                // Groups 1, 2 and 3 set a ringtone, notification sound or alarm. Without
                // write-settings permission the type and position are remembered and the user is
                // sent to grant it first; onActivityResult then resumes the request.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneRequest(1, selection);
                        } else {
                            requestSettingsPermission(1, selection);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneRequest(2, selection);
                        } else {
                            requestSettingsPermission(2, selection);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneRequest(3, selection);
                        } else {
                            requestSettingsPermission(3, selection);
                        }
                    }
                    break;
                }
                // Shares a text built from the selected item, falling back to the app-name
                // sentence when that text is empty.
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(selection);
                            if (selectedItem != null) {
                                String nowPlaying = nowPlayingText(selectedItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;
                }
                // Download, then play: a PLAY intent for this track is wrapped in a PendingIntent
                // and handed to the cache service so it can fire once the file is ready. The
                // intent also carries a PendingIntent that reloads the saved playlist. Each
                // PendingIntent gets its own request code from RequestCodeGenerator, so a later
                // request does not overwrite an earlier one with the same action.
                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selection);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.playerType.isStream()) {
                            int requestCode = RequestCodeGenerator.next();
                            String itemTitle = selectedItem.title;
                            Intent intent = new Intent("com.mivorio.dev452380.app456450.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev452380.app456450.extra.TRACK_INDEX", selection);
                            intent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYLIST_ID", playlist.playlistId);
                            }
                            intent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYLIST_MANAGER_PREFIX", Audio59722_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.dev452380.app456450.extra.TITLE", itemTitle);
                            }
                            Intent loadIntent = Audio59722_PlaylistManager.createLoadIntent(this, "Audio59722_playlist.json");
                            intent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes by a DOWNLOAD intent, with the play PendingIntent
                                // under AUTOPLAY_INTENT.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(selectedItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev452380.app456450.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev452380.app456450.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev452380.app456450.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev452380.app456450.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download only: the same two paths as above, with AUTOPLAY false and no play
                // intent. Streams and items that are not downloadable are ignored.
                case 12: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selection);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.playerType.isStream()) {
                            Intent intent;
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev452380.app456450.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev452380.app456450.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev452380.app456450.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; when it is not bound the choice does
                // nothing.
                case 13: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem selectedItem = playlist.getItem(selection);
                            if (selectedItem != null) {
                                audioCacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both start the chosen track.
                case 14:
                case 15: {
                    playTrack(selection);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the chosen row is the current track of the list the
                // service holds; other rows are ignored.
                case 16: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(actionIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(actionIntent);
                        }
                    }
                    break;
                }
                // Rewinds the chosen track. If it is the one playing, the service seeks to 0 and
                // its stored progress is reset; otherwise only the stored progress is reset, which
                // needs the cache service. The list is redrawn only when something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getItemUri(selection), 0);
                            }

                            needRefresh = true;
                        } else {
                            //  Reset the stored position of an item that is not playing
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getItemUri(selection), 0);
                                needRefresh = true;
                            }
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Deletes the cached file for the chosen item, directly or through a DELETE intent
                // when the cache service is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selection);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev452380.app456450.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev452380.app456450.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Remembers the item and opens the progress dialog; onPrepareDialog for id 3 then
                // starts the fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selection);
                        if (selectedItem != null) {
                            pendingInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Setup runs in a fixed order: the controls stub is inflated before buttons are looked up, the
     * RecyclerView and layout manager exist before any list is shown, and saved state is read
     * before deciding how to obtain the playlist, because that choice depends on the restored
     * track-info flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio59722_activity_title);

        // The controls stub must be inflated before the button lookups below. With View.NO_ID the
        // inflated root keeps the id from its own layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are also looked up lazily by updatePlayPauseButtons, so they
        // are fetched here only if still unset.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton;
        imageButton = findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) imageButton.setOnClickListener(this);

        // The layout must contain the recycler view; it is used without a null check here and in
        // refreshList's callers.
        recyclerView = findViewById(R.id.recycler);
        //  Optimise if the size of the list of items in the RecyclerView will not change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only when unset, so a value assigned earlier is kept.
        if (appNameResId == -1) {
            appNameResId = AppNameResolver.getAppNameResId(this);
        }

        // A fetch that was in progress when the activity was destroyed counts like an open
        // track-info dialog when the refresh age is chosen below.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once; updateControls may replace it once the service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Any auto-play request from before recreation is dropped.
        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the list, and an expansion in progress shows the refresh indicator again.
        if (!Audio59722_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio59722_track_types, R.array.Audio59722_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The age is 0 while track info is shown or restored, and otherwise 86400000 ms,
                // which is 24 × 60 × 60 × 1000, one day.
                long maxAgeMillis = (showingTrackInfo || restoringTrackInfo) ? 0 : 86400000L;
                refreshPlaylist(maxAgeMillis);
            } else {
                // A non-expandable list is built at once from the resource arrays. Its storagePath
                // and playlistId match those used in expandPlaylist, and the two paths must stay
                // in step.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storagePath = "Audio59722/playlist_5";
                expander.fromResources(this, R.array.Audio59722_track_files, R.array.Audio59722_track_titles, R.array.Audio59722_track_descriptions, R.array.Audio59722_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                // The list is built synchronously here, so refreshList can create the adapter at
                // once without waiting for a broadcast.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a first creation the flags are recomputed; after recreation the restored values
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio59722_track_types, R.array.Audio59722_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio59722_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Lets the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation, or keeps -1 if the display is unavailable.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the colours from the toolbar theme; onToolbarSwatchReady may repaint them
        // later with a specific text colour.
        applyThemeColors(-1);  //  Default from theme
    }

    /**
     * Dialog 2 shows track details and dialog 3 is the indeterminate progress shown while they
     * load. The framework caches created dialogs, which is why the code calls removeDialog
     * whenever a dialog must be rebuilt or discarded; both leave paths of dialog 2 clear
     * showingTrackInfo so it does not come back after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The inflated view is kept in a field because onPrepareDialog fills it each time
                // the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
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
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch and discards the cached
                        // dialog so the next showDialog(3) builds a new one and runs the fetch
                        // again; with no task running, the cancel does nothing more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * The share item is forced into the toolbar with its icon only when the share action is
     * enabled; otherwise it is removed. The refresh item exists only while a refresh is possible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The menu item is kept for showRefreshMenu and hideRefreshMenu; if an indicator was
        // requested before the menu existed, it is started now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout slot used in onCreate.
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch so its callbacks do not reach a destroyed activity; service
     * unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * No menu is built without a list or for a position outside it. Every entry uses the row
     * position as its item id and an action code as its group, which onContextItemSelected reads
     * back; the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio59722_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handled items set result; anything else falls through to the base class, as do the two
     * shuffle items, which do not set it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int selection = item.getItemId();
        switch (selection) {
            // This item only shows a toast saying there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            // The scroll position is saved before expanding so the rebuilt list can return to it.
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            // The share text prefers what the service reports as now playing, skipping the
            // no-track placeholder, and appends the uri of a shareable item. Without a loaded
            // track it is built from the list's current item. For text "Song" and uri "a.mp3" the
            // result is the listening_to sentence with "Song", then a space, then "a.mp3".
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlaying = nowPlayingText(currentItem);
                    }
                }
                // When nothing could be described, a sentence with the app name is shared instead.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(actionIntent);
                }
                result = true;
                break;
            }
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first fully visible row, the list's play state and current track so refreshList
     * can restore the scroll position.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();
        retainedInstance = false;
    }

    /**
     * Runs each time dialog 2 or 3 is shown. For 2 it copies the track-info fields into the view;
     * for 3 it starts the metadata fetch for pendingInfoItem, so reopening or recreating the
     * progress dialog starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Filled only while showingTrackInfo is set; the fields were set by
                // showTrackInfoDialog or restored from the Bundle.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;
                    View header, line;

                    tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist, album, year, stream info and description each have a heading, a
                    // separator line and a text view; all three are shown only when the value is
                    // non-empty, so empty fields leave no blank rows.
                    header = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the new text; scrolling before layout would have nothing to
                                // scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                // Streams are queried over the network with StreamMetadataTask. Files use
                // AssetMetadataTask for assets and UriMetadataTask otherwise, and the two kinds
                // have their own listeners.
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    if (item.playerType.isStream()) {
                        // A uri equal to the remembered failure is not queried again; the dialog
                        // opens with empty metadata instead.
                        if (isNewHtml(item.uri)) {
                            pendingInfoItem = item;
                            final MetadataTask.Listener consumer = new MetadataTask.Listener() {
                                @Override
                                public void onLoadError(String html, int code) {
                                    pendingInfoItem = null;
                                    // A numeric parse failure is handled by onParseError, which
                                    // always falls back to the item's own data.
                                    if (code == StreamMetadataTask.NOT_A_NUMBER) {
                                        onParseError(html);
                                        return;
                                    }
                                    // A new error response is remembered and the dialog opens with
                                    // empty metadata; the same response a second time closes the
                                    // spinner and shows a toast with the item's built-in title and
                                    // description.
                                    if (isNewHtml(html)) {
                                        lastBadHtml = html;
                                        showTrackInfoDialog(item, TrackMetadata.empty());
                                    } else {
                                        removeDialog(3);

                                        //  Use the built-in data
                                        String title = item.title;
                                        String artist = "";
                                        String album = "";
                                        String year = "";
                                        String description = item.description;
                                        showingTrackInfo = false;  //  Do not show data again on activity recreation
                                        Toast.makeText(Audio59722.this, "Title: " + title
                                                + ", Artist: " + artist
                                                + ", Album: " + album
                                                + ", Year: " + year
                                                + ", Description: " + description,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                                // A status line whose numbers do not parse (code -3).
                                public void onParseError(String html) {
                                    pendingInfoItem = null;
                                    if (isNewHtml(html)) {
                                        lastBadHtml = html;
                                    }
                                    removeDialog(3);

                                    //  Use the built-in data
                                    String title = item.title;
                                    String artist = "";
                                    String album = "";
                                    String year = "";
                                    String description = item.description;
                                    showingTrackInfo = false;  //  Do not show data again on activity recreation
                                    Toast.makeText(Audio59722.this, "Title: " + title
                                            + ", Artist: " + artist
                                            + ", Album: " + album
                                            + ", Year: " + year
                                            + ", Description: " + description,
                                            Toast.LENGTH_LONG).show();
                                }
                                @Override
                                public void onMetadataLoaded(TrackMetadata metadata) {
                                    // After an error the task still hands over empty metadata: the error has answered.
                                    if (pendingInfoItem == null) return;
                                    pendingInfoItem = null;
                                    lastBadHtml = null;
                                    showTrackInfoDialog(item, metadata);
                                }
                            };
                            // The task is stored before it runs so cancel and onDestroy can reach
                            // it.
                            StreamMetadataTask infoTask = new StreamMetadataTask(consumer);
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoDialog(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        final MetadataTask.Listener consumer = new MetadataTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo info) {
                                // This screen shows no tags; an unreadable track (null) is a failure, code -2, with its uri.
                                if (info != null) onMetadataLoaded(TrackMetadata.empty()); else onLoadError(item.uri, -2);
                            }
                            @Override
                            public void onLoadError(String errorResponse, int code) {
                                // A new failure is remembered and shown as a toast with its code
                                // and response; a repeat only closes the spinner.
                                pendingInfoItem = null;
                                if (isNewHtml(errorResponse)) {
                                    lastBadHtml = errorResponse;
                                    removeDialog(3);
                                    showingTrackInfo = false;  //  Do not show data again on activity recreation
                                    Toast.makeText(Audio59722.this, "Failure " + code + ": " + errorResponse, Toast.LENGTH_LONG).show();
                                } else {
                                    removeDialog(3);
                                }
                            }
                            // A file lookup reports no parse error.
                            public void onParseError(String html) {
                                // On a new response this falls back to a toast with the item's
                                // built-in data; a repeat only closes the spinner.
                                pendingInfoItem = null;
                                if (isNewHtml(html)) {
                                    lastBadHtml = html;
                                    removeDialog(3);

                                    //  Use the built-in data
                                    String title = item.title;
                                    String artist = "";
                                    String album = "";
                                    String year = "";
                                    String description = item.description;
                                    showingTrackInfo = false;  //  Do not show data again on activity recreation
                                    Toast.makeText(Audio59722.this, "Title: " + title
                                            + ", Artist: " + artist
                                            + ", Album: " + album
                                            + ", Year: " + year
                                            + ", Description: " + description,
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    removeDialog(3);
                                }
                            }
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                // Success clears the remembered failure, so a later failure counts
                                // as new again.
                                pendingInfoItem = null;
                                lastBadHtml = null;
                                showTrackInfoDialog(item, metadata);
                            }
                        };
                        // Assets must be opened as file descriptors on the UI thread before the
                        // task runs; other items are handed over as uri strings.
                        if (item.isAsset()) {
                            AssetMetadataTask infoTask = new AssetMetadataTask(consumer);
                            trackInfoTask = infoTask;
                            try {
                                String assetName = item.uri;
                                // Assets are resolved under the playlist's folder when it is set. A recreated
                                // screen asks before its list is back: the list's storage path stands in.
                                // Folder "music" and uri "a.mp3" give "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : "Audio59722/playlist_5";
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                // openFd throws IOException when the asset cannot be opened, which
                                // lands in the catch below.
                                AssetFileDescriptor descriptor = getAssets().openFd(assetName);
                                infoTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On a failed open the task and item are dropped so no stale fetch
                                // stays pending. The spinner's removal and the toast are posted to
                                // the handler.
                                trackInfoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(getApplicationContext(),
                                                    item.title + ": There was an error accessing the asset file.",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            UriMetadataTask infoTask = new UriMetadataTask(consumer);
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // There is no item to fetch, for example after a cancel before recreation, so
                    // the spinner is removed in a posted call rather than inside preparation, and
                    // not at all while the activity is finishing.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int modeItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem modeItem = submenu.findItem(modeItemId);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int modeItemId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK: {
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        modeItemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem modeItem = submenu.findItem(modeItemId);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type used in requestPermissions, so 1, 2 and 3 map to
     * ringtone, notification and alarm. A granted permission sets the remembered position; an
     * empty result array counts as refused. The pending request is cleared afterwards for every
     * code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestType = -1;
        pendingRequestValue = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are re-synced on restart: a manager status of EXPANDED triggers a
        // fresh expansion, and SAVED reloads the saved file, accepting an age of up to 86400 ×
        // 1000 ms, one day.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio59722_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400*1000L);  //  Maximum age of 24 hours
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate exactly, including "LastBad7Html". The pending item
     * is written only when present, and the description scroll offset only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on each start, so changes made elsewhere apply
        // when returning here.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses a START action intent and BIND_AUTO_CREATE, which creates the service if it
        // is not running; bindRequested prevents a second bind while the first is in flight.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev452380.app456450.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The download cache is bound beside the audio service; its connection starts the cache sync.
        if (!cacheBound) {
            // cacheBound holds bindService's return value, so a failed bind is tried again on the
            // next start and onStop unbinds only what was bound.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with the local broadcast manager only when their field is null;
        // onStop unregisters them and nulls the fields, so each start registers exactly one of
        // each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app456450.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev452380.app456450.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev452380.app456450.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev452380.app456450.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev452380.app456450.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app456450.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev452380.app456450.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app456450.Audio59722.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev452380.app456450.Audio59722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev452380.app456450.Audio59722.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev452380.app456450.Audio59722.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev452380.app456450.Audio59722.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the idle state at once; the service connection calls updateControls again once
        // audioService is set.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is handed to the manager for saving unless it is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio59722_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task reads activity fields from a background thread, so it is stopped before
        // the services it uses are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when only bindRequested is set also releases a bind whose connection never
        // arrived.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the cached title view makes updateControls rewrite the title on the next start;
        // the seek bar is looked up again there too, and progressUpdater stops rescheduling while
        // it is null.
        trackTitleView = null;

        seekBar = null;

        // Collapses the refresh indicator and drops any pending start request.
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int backColor, int textColor) {
        // A back colour of -1 leaves the controls bar unpainted; the text colour is passed on as
        // given, where -1 again means the theme default.
        if (backColor != -1) {
            toolbarColor = backColor;

            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //  ***********  Methods  ***********

    private static boolean isCachedFile(Audio59722 activity, String filePath) {
        // Static and given the activity explicitly so CacheSyncTask can call it from its
        // background thread. The file path comes from the cache service; the result is false when
        // that service is unbound or the name is null or empty, and otherwise true only if the
        // file exists on disk.
        boolean result = false;
        if (activity.audioCacheService != null && filePath != null && filePath.length() > 0) {
            String fullPath = activity.audioCacheService.getFilePath(filePath);
            File file = new File(fullPath);
            result = file.exists();
        }
        return result;
    }

    /**
     * Null is never new. A value equal to lastBadHtml is not new, so after "err" has been stored,
     * isNewHtml("err") is false and isNewHtml("other") is true.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True when the service holds a list the same as the one shown here, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * With a title, the non-empty artist, album and year are added in brackets, separated by
     * commas: "Song" with artist "A" and year "1999" becomes "Song (A, 1999)", and a shareable
     * item then gets a space and its uri. Without a title only the uri is used. The result is
     * always wrapped in the listening_to string, even for a null item.
     */
    private String nowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if(hasArtist) {
                        title += artist;
                        if (hasAlbum) title += ", " + album;
                        if (hasYear) title += ", " + year;
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) title += ", " + year;
                        } else {
                            if (hasYear) title += year;
                        }
                    }
                    title += ")";
                }
                if (item.isShareable()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                nowPlaying = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The local current index moves first and the item is taken from the adapter, so nothing is
     * sent for an invalid index or before the adapter exists. The title view reference is dropped
     * so updateControls writes the new title.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter playlistAdapter = adapter != null ? (PlaylistAdapter) adapter : null;
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            actionIntent.putExtra("com.mivorio.dev452380.app456450.extra.TRACK_INDEX", index);
            startService(actionIntent);

            trackTitleView = null;

            // When the service is not bound yet, the play intent is also used to bind it, and the
            // connection callback updates the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(actionIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Creates the adapter the first time, with this activity as its click and context-menu
     * listener; later calls only swap the list so the view is not rebuilt. It then restores the
     * saved scroll position and consumes any auto-play request.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio59722));
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Auto-play starts from here only when both the list and the service are available;
        // otherwise the service connection consumes the request.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another list. The
                // request is used up either way.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if (autoPlayPending) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved list file, accepting it only if it is no older than
     * maxAgeMillis. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * triggers an expansion.
     */
    private void refreshPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev452380.app456450.Audio59722.PlaylistManager.action.LOAD", null, this, Audio59722_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.FILENAME", "Audio59722_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Starts a background expansion from the resource arrays, with the manager told to save the
     * result afterwards, and shows the refresh indicator until PLAYLIST_EXPANDED or an expansion
     * error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev452380.app456450.Audio59722.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio59722_PlaylistManager.class);
        Playlist.PlaylistExpander plTemplate = new Playlist.PlaylistExpander(this);
        // Storage path and playlist id match the direct build in onCreate, so lists from both
        // paths compare as the same list.
        plTemplate.storagePath = "Audio59722/playlist_5";
        plTemplate.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        plTemplate.shuffleMode = getShuffleMode();
        plTemplate.repeatMode = getRepeatMode();
        plTemplate.playlistId = getClass().getName();
        // The template must be set before startService so the manager can take it. The expanded
        // list comes back through getCurrentPlaylist.
        Audio59722_PlaylistManager.setCurrentPlaylist(plTemplate.build());
        intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.FILES_RES_ID", R.array.Audio59722_track_files);
        intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio59722_track_titles);
        intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio59722_track_descriptions);
        intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio59722_track_types);
        intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.FILENAME", "Audio59722_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    /** Hands a newly loaded playlist to the audio service, keeping the current track where possible. */
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Case by case: a service with no list simply takes the new one. A service whose list
        // equals ours takes the new one as is. A service on an unrelated list is left untouched.
        // For a related list the track being played is located in the new list, first by item,
        // then by uri, and made current. In every handover the service's play state is copied into
        // the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist plBeingPlayed = audioService.getPlaylist();
            if (plBeingPlayed != null) {
                Playlist.checkState();
                if (!plBeingPlayed.isEqualTo(playlist)) {
                    if (!plBeingPlayed.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    //  Match current track
                    int index = plBeingPlayed.getCurrentIndex();
                    // The service list's index is trusted only if the item there is the track the
                    // service reports; for example, if it says index 3 but plays another track,
                    // that track is searched for in the new list instead.
                    if (index == -1 || !AudioItem.areSameTrack(plBeingPlayed.getItem(index), audioService.getCurrentItem())) {
                        AudioItem itemBeingPlayed = audioService.getCurrentItem();
                        if (itemBeingPlayed != null) {
                            index = newPlaylist.indexOf(itemBeingPlayed);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(itemBeingPlayed.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A failed search gives -1, which leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
        // turns this false.
        boolean result = true;
        //  Check whether this phone can receive ringtones
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; a read-only mount fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * This always clears startProgressWhenReady, so no refresh indicator is pending afterwards.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void restoreScrollPosition() {
        // Per-activity preferences; the scroll index defaults to 0 when nothing was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int firstIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is saved as 0.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        // The list's play state and current index are stored next to the scroll
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The list is handed to the manager through a static setter before the SAVE intent is sent,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev452380.app456450.Audio59722.PlaylistManager.action.SAVE", null, this, Audio59722_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.FILENAME", "Audio59722_playlist.json");
        Audio59722_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * From API 23 writing system settings needs a user grant checked with
     * Settings.System.canWrite; earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Remembers the request and asks the user to open the system write-settings screen for this
     * package. The screen is started with request code 50, which onActivityResult picks up;
     * cancel, back and any other button drop the remembered request.
     */
    private void requestSettingsPermission(int type, int value) {
        pendingRequestType = type;
        pendingRequestValue = value;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev452380.app456450"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestType = -1;
                        pendingRequestValue = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestValue = -1;
            }
        };
        showPermissionDialog(message, positiveListener, cancelListener);
    }

    /**
     * Second step of a ringtone request: writing the sound needs storage permission. Without it,
     * either a rationale dialog is shown first or the permission is requested straight away, using
     * the ringtone type as request code so onRequestPermissionsResult knows which sound to set.
     * With it, the sound is set now and the request is cleared.
     */
    private void startRingtoneRequest(int type, int value) {
        pendingRequestType = type;
        pendingRequestValue = value;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the remembered type, so the result handler
                                // can map it back to ringtone, notification or alarm.
                                ActivityCompat.requestPermissions(Audio59722.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestType = -1;
                                pendingRequestValue = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;  //  Reset pending request
                        pendingRequestValue = -1;
                    }
                };
                showPermissionDialog(message, positiveListener, cancelListener);
            } else {
                //  No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Types other than 1, 2 or 3 set nothing but still clear the request.
            switch (type) {
                case 1: {
                    setRingtone(value, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(value, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(value, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestType = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * Checks run in order: storage mounted, a list present, a valid item, not a live stream, and
     * for the ringtone type a phone radio. Only then does SetRingtoneService get the item, its
     * folder and the type; the outcome is broadcast back to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.playerType.isStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev452380.app456450.SetRingtoneService.AUDIO_ITEM", item);
                    // The folder goes with the item so SetRingtoneService can find asset files.
                    intent.putExtra("com.mivorio.dev452380.app456450.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev452380.app456450.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }

    /**
     * Applies the mode to the service and the shown list, redraws the icon and stores the mode
     * name under REPEAT_MODE. The menu passes null for the message, so only the indicator button
     * shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notification) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // readRepeatPref defaults to OFF, so it is non-null whenever the preferences exist. The
        // playlist and service fallbacks apply only if getPlayerPreferences returns null.
        Playlist.RepeatMode result = readRepeatPref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            // The stored name is turned back with valueOf, which throws IllegalArgumentException
            // for a name that is not a RepeatMode constant.
            String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return result;
    }

    /**
     * Sets the mode on both the shown list and the service's list. The shown list is reshuffled
     * when SHUFFLE is chosen; the service's list is shuffled only if it does not already share the
     * shown list's order, so both keep the same order. The mode name is stored under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notification) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        AudioService service = audioService;
        Playlist apl = (service != null) ? service.getPlaylist() : null;
        if (apl != null) {
            apl.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !apl.sharesOrderWith(playlist)) {
                    apl.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }

    /**
     * As with repeat, the stored value defaults to SEQUENTIAL, so the list and service fallbacks
     * apply only when getPlayerPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = readShufflePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
            String shuffleModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return result;
    }

    /**
     * Rebuilds the control bar from the service. Without a service on this list everything returns
     * to the idle state: seek bar disabled, times 0:00, title no_track, blinking stopped.
     * Otherwise the seek bar range and position, both times and the buttons follow the loaded
     * track. Nothing happens when the layout has no seek bar.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is written only when the title view has not been looked up
                    // yet or the current text is empty or the no-track placeholder, so an error or
                    // status message set by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getCurrentPosition();
                    // A position or duration of -1 from the service is shown as 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String time = TimeFormatter.formatTime(progress);
                        setTimeCurrent(time);
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTimeTotal(TimeFormatter.formatTime(total));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // While playing, progressUpdater is posted to run after one second and
                        // then reposts itself.
                        seekBar.postDelayed(progressUpdater, 1000);  //  One second
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service holds this list; the
                        // time label follows the drag in any case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * startProgressWhenReady means "start the indicator once the refresh item exists". It is true
     * only while no menu item is available. onCreateOptionsMenu honours it, and it survives recreation
     * as StartProgressWhenActionReady.
     */
    private void showRefreshMenu() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view shows the progress indicator.
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Called from task callbacks. The task and pending item are cleared at once so later callbacks
     * find nothing pending, and the dialog work is posted to the UI-thread handler. It replaces
     * the spinner with dialog 2, whose contents onPrepareDialog fills from the fields set here.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Metadata that is null or the same object TrackMetadata.empty() returns gives
                    // the item title alone and an empty stream section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A song title from the stream is put under the item title after a blank
                        // line: item "Station" and song "Tune" give "Station", an empty line, then
                        // "Tune".
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                                : item.title;

                        // Any nonzero streamStatus value counts as online.
                        String statusLine = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListenersLine = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListenersLine = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListenersLine = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrateLine = getString(R.string.metadata_bitrate, metadata.bitrate);

                        // The stream section is five lines: status, current and unique listeners,
                        // peak, maximum, and bitrate.
                        trackInfoShoutcast = statusLine + lineSeparator
                                + currentListenersLine + lineSeparator
                                + peakListenersLine + lineSeparator
                                + maxListenersLine + lineSeparator
                                + bitrateLine;
                    }

                    // Artist, album and year are always cleared, so those rows are hidden; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Scroll starts at the top for a fresh dialog; only a restored dialog reuses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The label is looked up once and cached; it stays null if the layout lacks it.
     */
    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Records the text in statusText before displaying it, so the saved state and the no-track
     * comparisons see it even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A fixed shared file for player modes, separate from the per-activity preferences used for
     * the scroll position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev452380.app456450.AudioActivity", MODE_PRIVATE);
    }

    /**
     * OFF shows the plain repeat icon in the dim colour, ONE_TRACK the repeat-one icon in the
     * primary colour, and ALL_TRACKS the plain icon in the primary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        Drawable drawable;
        int color;
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    color = secondaryColor;
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(drawable);
                    color = primaryColor;
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    color = ThemeUtils.getColorAttribute(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);
                    color = primaryColor;
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    color = secondaryColor;
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in the dim colour; SHUFFLE keeps the current icon and only
     * switches it to the primary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        Drawable drawable;
        int color;
        ImageView imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageView.setImageDrawable(drawable);
                    color = secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = primaryColor;
                    break;
                }
                default: {
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageView.setImageDrawable(drawable);
                    color = secondaryColor;
                    break;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when the caller says playing and
     * the service holds this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingCurrent = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel, so it must tell them apart by the which
     * argument; back and outside touches go to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Updates the controls from service broadcasts. Every broadcast is dropped unless the service
     * holds the list shown here, so another screen's playback leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;  //  Do not update UI for another playlist

            if ("com.mivorio.dev452380.app456450.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app456450.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws for anything else.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState) {
                    // Preparing already shows the pause button and resets the position, before
                    // playback actually starts.
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    }
                    // A stop clears a real title but leaves the no-track placeholder, which
                    // updateControls relies on for its rewrite check.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing runs a full updateControls, which also restarts the once-a-second
                    // progress polling.
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    // Paused shows the play button and starts blinking the current-time label.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Each state change redraws the rows so their playing or paused markers follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev452380.app456450.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar found by updateControls; before that they are
                // ignored.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev452380.app456450.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev452380.app456450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying;
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder. While the service is stopped, new
                // text blanks a real title rather than showing it.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    nowPlaying = nowPlayingText;
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev452380.app456450.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev452380.app456450.broadcast.ERROR".equals(action)) {
                // Service error messages take the title line's place.
                String status = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    /**
     * Receives the result of SetRingtoneService; both actions are matched and no further action is
     * taken.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev452380.app456450.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev452380.app456450.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results. For a loaded or expanded list, wasPlaying is computed before
     * the field is replaced, so it compares the service with the old list; the new list then takes
     * the stored repeat and shuffle modes, is handed to the service and redrawn, and the service
     * is given it again when it was on the old list or on none.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev452380.app456450.Audio59722.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist apl = Audio59722_PlaylistManager.getCurrentPlaylist();

                if (apl != null) {
                    // The loaded list's own modes are replaced by the stored ones, so preferences
                    // win over the file.
                    playlist = apl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved again at once; the expanded branch does not, since
                    // expandPlaylist asked the manager to save after expanding.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // A loaded list that the service is playing, but paused, restarts the blinking
                    // label as a Paused broadcast would.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev452380.app456450.Audio59722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or outdated saved file falls back to a fresh expansion from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev452380.app456450.Audio59722.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist apl = Audio59722_PlaylistManager.getCurrentPlaylist();

                if (apl != null) {
                    playlist = apl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshMenu();
            } else if ("com.mivorio.dev452380.app456450.Audio59722.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev452380.app456450.Audio59722.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name goes through PlaylistStatus.valueOf, which throws on an unknown
                // name. Only an expansion error changes anything; other statuses are ignored.
                String statusName = intent.getStringExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            //  Expanding error stops the refresh indicator
                            hideRefreshMenu();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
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
     * Reconciles cache entries with the shown list on a background thread, reading the activity's
     * fields directly. It returns a Boolean that is true when any entry changed, and onPostExecute
     * then redraws the rows. It is started by the cache connection and cancelled in onStop, and
     * each loop checks isCancelled before every item.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio59722 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] parms) {
            boolean needRefresh = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean downloadEnabled = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The current item is read only when the service holds this list; for other
                    // lists AudioItem.empty() is used, and the isNowPlaying checks below are
                    // always guarded by isCurrentList.
                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isNowPlaying = item.isSameTrack(nowPlaying);
                            boolean cacheExists = activity.audioCacheService.hasEntry(uri);
                            if (cacheExists) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // An entry marked downloaded whose file is gone, or any such entry
                                // while caching is disabled, is marked incomplete.
                                if (cacheItem.downloaded) {
                                    //  Verify that file exists
                                    boolean isCachedFile = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                                    if (!isCachedFile) {
                                        activity.audioCacheService.setComplete(uri, false);  //  Mark as missing
                                        needRefresh = true;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // An entry in the DOWNLOADED state without the downloaded flag
                                    // is completed when its file exists, and reset to NONE
                                    // otherwise.
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCachedFile = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                                        if (isCachedFile) {
                                            activity.audioCacheService.setComplete(uri, true);
                                        } else {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        needRefresh = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries are downloaded, but only
                                // for downloadable items that are not streams.
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.playerType.isStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentList || !isNowPlaying) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // The current track's entry takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service
                            // changes nothing.
                            if (isCurrentList && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState =
                                            activity.audioService.isStreaming()
                                                    ? CacheItem.CacheState.STREAMING
                                                    : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setState(uri, cacheState);
                                    needRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no play states or queued
                    // downloads are touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean cacheExists = activity.audioCacheService.hasEntry(uri);
                            if (cacheExists) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    //  Verify that file exists
                                    boolean isCachedFile = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                                    if (!isCachedFile) {
                                        activity.audioCacheService.setComplete(uri, false);  //  Mark as missing

                                        needRefresh = true;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCachedFile = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                                        if (isCachedFile) {
                                            activity.audioCacheService.setComplete(uri, true);
                                        } else {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }

                                        needRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return needRefresh;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean boolResult = (Boolean) result;
            // A cancelled task skips the redraw even if entries changed.
            if (!isCancelled() && boolResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //  ***********  Instance Fields  ***********

    private CacheSyncTask cacheSyncTask;
    /**
     * Each run flips the current-time label between visible and invisible, so repeated runs make
     * it blink while paused. It does nothing until the label has been looked up.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position and reposts itself every second while the service is playing. It
     * stops when playback stops, when the seek bar is dropped in onStop, or when audioService is
     * cleared in onDestroy.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);  //  One second
                    }
                }
            }
        }
    };
    /**
     * Stops the blinking and makes the label visible again so it is not left hidden mid-blink;
     * before the label has been looked up this does nothing.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

}
