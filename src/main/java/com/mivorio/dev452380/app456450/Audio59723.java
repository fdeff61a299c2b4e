/*
 * Runs an audio playlist screen. It shows the playlist in a RecyclerView, drives a bound
 * AudioService through start-service intents, and mirrors the service's state in a seek bar, time
 * labels, play/pause buttons and shuffle/repeat icons. The playlist comes straight from resource
 * arrays, or, when it is expandable, from Audio59723_PlaylistManager, whose local broadcasts
 * PlaylistManagerReceiver merges into the service's playlist. onStart binds AudioService and
 * AudioCacheService and registers the receivers, and onStop undoes each of these, so the two must
 * stay paired. A long-press menu sets tracks as ringtone, notification or alarm through
 * write-settings and storage permission steps, shares tracks, and opens a track info dialog that a
 * background metadata task fills.
 */
package com.mivorio.dev452380.app456450;

import android.Manifest;
import android.app.Activity;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

public class Audio59723 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * getEventName lower-cases this to form "audio_event".
     */
    private static final String EVENT_OBJECT_NAME = "Audio";

    /**
     * Keys in the file named by SHARED_PREFS_NAME. The stored values are enum names read back with
     * valueOf, so renaming an enum constant makes valueOf throw on values saved earlier.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * saveScrollPosition writes these into the activity's own getPreferences file, not into the
     * SHARED_PREFS_NAME file.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";

    /**
     * Launching-intent extras read in onCreate. AutoPlayTrack is a playlist index to start once
     * the service and the playlist are both ready, or -1 when it is absent.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Carries the track index on play intents sent to AudioService by playTrack, by the play
     * button and by the download autoplay intent.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev452380.app456450.extra.TRACK_INDEX";

    /**
     * Name of the SharedPreferences file returned by getPrefs, which holds the repeat and shuffle
     * modes.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev452380.app456450.AudioActivity";

    /**
     * Cache file names passed to AudioCacheService on connect. The first is selected as the active
     * cache and the second is passed to mergeAndDelete.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String TRACKS_CACHE_FILENAME = "Audio59723_cache.dat";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. A key must be the same
     * on both sides, or its value comes back as null, false or 0.
     */
    private static final String STATE_PENDING = "GettingTrackInfo";
    private static final String STATE_SHOWING = "ShowingTrackInfo";
    private static final String STATE_LAST_HTML = "LastBad7Html";

    private static final String STATE_TITLE = "TrackInfoTitle";
    private static final String STATE_ALBUM = "TrackInfoAlbum";
    private static final String STATE_ARTIST = "TrackInfoArtist";
    private static final String STATE_YEAR = "TrackInfoYear";
    private static final String STATE_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_SCROLL_Y = "TrackInfoScrollY";

    private static final String STATE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills. Preparing
     * the DIALOG_GETTING_TRACK_INFO progress dialog is what starts the metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. onCreateContextMenu puts the action in the group id and the track
     * position in the item id, and onContextItemSelected switches on the group.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_INFO = 6;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_ALT = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_ASYNC = 12;
    private static final int CONTEXT_MENU_STOP_DOWNLOAD_ASYNC = 13;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;
    private static final int CONTEXT_MENU_RESET_POSITION = 18;

    /**
     * Activity-result code for the system write-settings screen. It is kept apart from the codes 1
     * to 3, which onRequestPermissionsResult maps to sound types.
     */
    private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;
    private static final int REQUEST_RINGTONE_WRITE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_WRITE_PERMISSION = 2;
    private static final int REQUEST_ALARM_WRITE_PERMISSION = 3;

    /**
     * Resource id of the app name. onCreate resolves it the first time, and it fills the fallback
     * share text.
     */
    int appId = -1;

    /**
     * Playlist shown in the list. When the service connects holding the same playlist, this is
     * replaced by the service's instance, so both sides share one object.
     */
    Playlist playlist;

    /**
     * isTrackChanged compares a track uri with this value. It is saved to and restored from the
     * instance state Bundle.
     */
    volatile String lastBadHtml;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;
    /**
     * Display rotation captured at the end of onCreate, and -1 until then.
     */
    private int rotation = -1;

    /**
     * updatePlayerControls and resetProgressDisplay look this up again. onStop sets it to null, so
     * a later start finds the current view.
     */
    private SeekBar seekBar;

    /**
     * showingTrackInfo is true while the info dialog should be open, and the trackInfo strings are
     * its section texts. onPrepareDialog hides each section whose string is null or empty.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is saved across recreation and
     * applied again after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The item whose info is being fetched, and the task fetching it. Both are set while the
     * progress dialog is up, and they are cleared when a result, an error or a cancel arrives.
     */
    AudioItem pendingItem;
    MetadataTask metadataTask;

    /**
     * Local broadcast receivers. onStart registers each one only while it is null, and onStop
     * unregisters it and sets it to null, which keeps one registration per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The toolbar refresh item, present only when refreshNeeded is set. showRefreshItem and
     * hideRefreshItem expand and collapse its action view as a progress indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * playlistExpandable means the playlist comes from Audio59723_PlaylistManager rather than
     * straight from resources. refreshNeeded keeps the refresh item in the menu, and
     * progressWhenReady records that a refresh began before the menu item existed.
     */
    private boolean playlistExpandable;
    private boolean refreshNeeded;
    private boolean progressWhenReady;
    /**
     * These gate which context menu entries are added, and whether the matching actions run when
     * chosen.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    /**
     * When true, onCreateOptionsMenu shows the share item as an action. When false, it removes the
     * item.
     */
    private boolean showShareAction = true;
    /**
     * autoPlayTrack is the index from the launching intent to start, or -1 for none.
     * autoplayPending requests track 0 instead. Whichever of onServiceConnected or refreshList
     * first finds both the service and the playlist ready consumes these requests.
     */
    private int autoPlayTrack = -1;
    private boolean autoplayPending;
    /**
     * Flips on each blinker run, so the elapsed-time label alternates between visible and
     * invisible while paused.
     */
    private boolean blinkToggle = false;
    /**
     * Views cached after the first findViewById. playTrack and onStop reset trackTitleView to
     * null, which also makes updatePlayerControls refresh the title text.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * layoutManager also provides the scroll position that is saved and restored.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Shared by all instances. isParentReachable asks it whether up navigation is offered.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /**
     * -1 means no sound request is pending. pendingTrackIndex holds a track index, not a sound type.
     */
    private int pendingRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Background pass that reconciles cache states. It starts when the cache service connects and
     * is cancelled in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * toolbarColor is the custom background of the controls panel. accentColor tints the play
     * controls, the title, the times and the active shuffle/repeat state. iconColor tints inactive
     * shuffle/repeat icons. applyToolbarColors sets the last two.
     */
    private int toolbarColor;
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;

    /**
     * cacheBound becomes true from the bindService result in onStart and again on connect.
     * serviceBound becomes true only on connect. onStop sets both to false.
     */
    private AudioCacheClient cacheClient;
    private boolean cacheBound, serviceBound = false;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Service instances taken from the LocalBinder's reference on connect. audioService stays set
     * after onStop and after a disconnect; only onDestroy clears it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The last text given to setTrackTitle. It is kept even when the view is missing, so it
     * survives recreation through the instance state.
     */
    private String statusText;

    /**
     * True from a bindService call for AudioService until onStop. It blocks a second bind in
     * onStart before the connection callback arrives, and it tells onStop that an unbind is
     * needed.
     */
    private boolean bindPending = false;

    /**
     * One reused Toast, so a quick run of mode changes replaces the text instead of queueing
     * several messages.
     */
    private Toast toast = null;

    /**
     * Created on the main thread along with the activity, so runnables that background callbacks
     * post here run on the UI thread.
     */
    private final Handler handler = new Handler();

    private static boolean enabled = true;

    /**
     * On connect, this selects the active cache file, folds the second cache file into it, and
     * then starts CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            // selectCache and mergeAndDelete run before the sync task starts, so the task reads
            // the cache only after both have been called.
            audioCacheService.selectCache(CACHE_FILENAME);
            audioCacheService.mergeAndDelete(TRACKS_CACHE_FILENAME);
            syncTask = new CacheSyncTask();
            syncTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * On connect, this syncs the controls with the service, restarts the pause blink, decides
     * whose playlist is used, and runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerControls();
            // A service that is paused on this playlist should blink the elapsed time, as a Paused
            // broadcast would make it.
            if(audioService != null && isPlaylistPlaying()) {
                if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused &&
                        blinker != null) {
                    blinker.start();
                }
            }
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three cases. If the service holds the same playlist, this activity
                // adopts the service's instance and points the adapter at it. If it holds none or
                // an empty one, it is given this playlist. A different non-empty playlist is left
                // untouched.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Autoplay runs at most once. The request is cleared after playTrack, so later
                // reconnects do not restart playback. An explicit autoPlayTrack index takes
                // precedence over the plain pending flag, which plays index 0.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoplayPending = false;
                } else if(autoplayPending) {
                    playTrack(0);
                    autoplayPending = false;
                }
            }
            // getShuffleMode and getRepeatMode can fall back to the service's values, so the icons
            // are refreshed after connecting.
            updateModeIcons();
        }

        // Only the flag is cleared. audioService keeps its last reference.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * BlinkController is given this Runnable. blinker.start is called when playback pauses, and
     * blinker.stop is called through resetBlinker. Each run flips the label's visibility, so two
     * runs hide it once and show it again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        public void run() {
            if(currentTimeView != null) {
                if(blinkToggle) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkToggle = !blinkToggle;
            }
        }
    });

    // Refreshes the seek bar and the elapsed time once a second while playing
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when there is no position, and the label then
                    // shows 0:00.
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reschedules itself only while playing, so the loop ends by
                    // itself after a pause or stop. updatePlayerControls posts it again when it
                    // finds playback running.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns the stored repeat mode, or OFF when none is stored. It returns null only if getPrefs
     * gives no preferences object. valueOf throws if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode savedRepeatMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            savedRepeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return savedRepeatMode;
    }

    /**
     * Returns the stored shuffle mode, or SEQUENTIAL when none is stored. It returns null only
     * without a preferences object. Stored text that is not a ShuffleMode name makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode savedShuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            savedShuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return savedShuffleMode;
    }

    /**
     * Builds the share text for an item. With a title, any non-empty album, artist and year follow
     * it in parentheses; for example, title "Song", album "A" and year "1999" give "Song (A,
     * 1999)". A shareable item then gets its uri appended after a space. The result is passed into
     * the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String desc = "";

        if(item != null) {
            String title = item.title;

            if(title != null && title.length() > 0) {
                boolean hasAlbum = false;
                String albumName = item.album;
                if(albumName != null && albumName.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasArtist = false;
                String artistName = item.artist;
                if(artistName != null && artistName.length() > 0) {
                    hasArtist = true;
                }
                boolean hasYear = false;
                String yearText = item.year;
                if(yearText != null && yearText.length() > 0) {
                    hasYear = true;
                }
                // Parentheses are added only when at least one detail exists, so a bare title
                // never ends in "()".
                if(hasAlbum || hasArtist || hasYear) {
                    desc = title + " (";
                    if(hasAlbum) {
                        desc += albumName;
                        if(hasArtist) {
                            desc += ", " + artistName;
                        }
                        if(hasYear) {
                            desc += ", " + yearText;
                        }
                    } else if(hasArtist) {
                        desc += artistName;
                        if(hasYear) {
                            desc += ", " + yearText;
                        }
                    } else if(hasYear) {
                        desc += yearText;
                    }
                    desc += ")";
                } else {
                    desc = title;
                }
                if(item.isShareable()) {
                    if(desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                // An untitled item falls back to its uri. With neither a title nor a uri, the
                // empty text still goes into listening_to.
                String src = item.uri;
                if(src != null && src.length() > 0) {
                    desc = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * True only when the service and the playlist both exist and isSamePlaylist matches them. The
     * playback buttons, the broadcast handling and the per-track menu actions all depend on it.
     */
    private boolean isPlaylistPlaying() {
        boolean isPlayingPlaylist;
        if(audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isPlayingPlaylist = playlist.isSamePlaylist(servicePlaylist);
        } else {
            isPlayingPlaylist = false;
        }
        return isPlayingPlaylist;
    }

    /**
     * Asks Audio59723_PlaylistManager to load the saved JSON playlist, passing the maximum
     * accepted age in milliseconds. PlaylistManagerReceiver handles PLAYLIST_LOADED, and it
     * handles PLAYLIST_NOT_LOADED by calling expandPlaylist.
     */
    private void loadPlaylist(long loadMaxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev452380.app456450.Audio59723.PlaylistManager.action.LOAD", null, this, Audio59723_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.FILENAME", "Audio59723_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.MAX_AGE_MILLISECS", loadMaxAgeMillis);
        startService(intent);
    }

    /**
     * Sets the chosen track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE
     * is granted. requestCode serves both as the permission request code and as the sound type
     * selector: 1 ringtone, 2 notification, 3 alarm. pendingTrackIndex holds the track index. Both
     * values are stored first so the rationale dialog or the permission result can finish the job,
     * and they are reset to -1 whenever the flow ends.
     */
    private void setAsSound(int requestCode, int trackIndex) {
        pendingRequest = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the user has already declined once, an explanation dialog comes first. Its
            // positive button requests the permission with pendingRequest as the code, so
            // onRequestPermissionsResult can map the code back to a sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio59723.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // With no rationale needed, the request is made directly. The pending values stay
                // set for onRequestPermissionsResult to use.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already granted, so the request finishes at once and the pending
            // values are cleared here, because no permission callback will clear them.
            switch(requestCode) {
                case REQUEST_RINGTONE_WRITE_PERMISSION:
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_WRITE_PERMISSION :
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_WRITE_PERMISSION :
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles the storage permission answer for the three sound types, taking the track from
        // the pendingTrackIndex stored by setAsSound. A denied or empty result simply ends the
        // flow.
        switch (requestCode) {
            case REQUEST_RINGTONE_WRITE_PERMISSION :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_WRITE_PERMISSION :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_WRITE_PERMISSION :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Runs for every request code, including those passed to super, so any permission answer
        // ends a pending sound request.
        pendingRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Fills the info dialog fields for an item. Metadata other than TrackMetadata.empty() adds the
     * stream's song title under the item title after two line breaks, plus a five-line stream
     * status block. Artist, album and year are always cleared, so onPrepareDialog hides those
     * sections.
     */
    private void showTrackInfo(AudioItem audioItem, TrackMetadata meta) {
        String shoutcast = "";
        // The comparison with TrackMetadata.empty() is by reference.
        if(meta != null && meta != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = audioItem.title;
            if(meta.getSongTitle().length() > 0) {
                trackInfoTitle += lineSeparator + lineSeparator + meta.getSongTitle();
            }
            // A nonzero streamStatus reads as online, and zero reads as offline.
            String liveRadioLine = getString(meta.streamStatus != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            String currentListenersLine = getString(R.string.metadata_current_listeners,
                    meta.currentListeners,
                    meta.uniqueListeners);
            String peakListenersLine = getString(R.string.metadata_peak_listeners, meta.peakListeners);
            String maxListenersLine = getString(R.string.metadata_max_listeners,
                    meta.maxListeners);
            String bitrateLine = getString(R.string.metadata_bitrate, meta.bitrate);
            shoutcast = liveRadioLine +
                    lineSeparator +
                    currentListenersLine +
                    lineSeparator +
                    peakListenersLine +
                    lineSeparator +
                    maxListenersLine +
                    lineSeparator +
                    bitrateLine;
        } else {
            trackInfoTitle = audioItem.title;
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called from the metadata task listeners. It clears the task references at once and posts the
     * dialog swap through handler, so the progress dialog is removed, the fields are filled, the
     * scroll resets to the top and the info dialog opens on the main thread.
     */
    void showTrackInfoAsync(final AudioItem audioItem, final TrackMetadata meta) {
        metadataTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfo(audioItem, meta);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isTrackChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * Stores the text in statusText before touching the view, so the title survives recreation
     * even when the view is not available yet. The view is looked up the first time it is needed.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks up and caches the total-time view the first time, and does nothing if the layout lacks
     * it.
     */
    private void setTotalTimeText(String timeText) {
        if(totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Same lazy lookup for the elapsed-time view. The blinker and resetBlinker rely on this cached
     * reference.
     */
    private void setCurrentTimeText(String timeText) {
        if(currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Uses the saved preference first. Only when getSavedShuffleMode returns null does it fall
     * back to the playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order for the repeat mode: the saved preference, then the playlist, then the service,
     * then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * From API 23, changing a system default sound through RingtoneManager needs the user to allow
     * writing system settings. Older versions always allow it.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE counts as a non-phone,
     * which hides the ringtone menu entry and refuses ringtone requests.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * setSoundFromItem refuses when external storage is not in the MEDIA_MOUNTED state.
     */
    private static boolean isExternalStorageMounted() {
        return  Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts. Any other type throws
     * IllegalArgumentException, and the callers here pass only the three sound types.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE :
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM :
                resId = R.string.alarm_sound;
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and the request is not a ringtone on a non-phone device. Each
     * failure shows a long toast. Otherwise SetRingtoneService gets the item, the playlist folder
     * and the type, and SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setSoundFromItem(int trackIndex, int soundType) {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem selectedItem = null;
                if(playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if(selectedItem != null) {
                    if (selectedItem.playerType.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if(!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev452380.app456450.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev452380.app456450.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev452380.app456450.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Scrolls to the row saved under "listIndex" in the activity's own preferences, or to 0 when
     * nothing was saved.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row plus the playlist's player state and current index. commit
     * writes synchronously, so the values are stored before this returns.
     */
    private void saveScrollPosition() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION when no row is fully visible; 0 keeps the stored position valid.
            if(index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is handed over through a static setter, because the intent carries only the
     * file name. It is set before startService is called.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev452380.app456450.Audio59723.PlaylistManager.action.SAVE", null, this, Audio59723_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.FILENAME", "Audio59723_playlist.json");
        Audio59723_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts rebuilding the playlist from resources. An empty playlist carrying the storage path,
     * the modes and the id is staged with the manager, and the intent passes the four resource
     * arrays, the file name and a save-after-expanding flag. The refresh progress shows until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING reaches PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev452380.app456450.Audio59723.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio59723_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storagePath = "Audio59723/playlist_6";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The class name is the playlist id here and in onCreate, so both ways of building the
        // playlist give the same id.
        expander.playlistId = getClass().getName();
        Audio59723_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.FILES_RES_ID", R.array.Audio59723_track_files);
        intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio59723_track_titles);
        intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio59723_track_descriptions);
        intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio59723_track_types);
        intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.FILENAME", "Audio59723_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll. A pending autoplay runs only when the service is stopped, or paused on another
     * playlist, so reloading the list never interrupts playback. The request is consumed either
     * way.
     */
    private void refreshList() {
        if(recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio59723
                    )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean playListPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !playListPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoplayPending = false;
            } else if(autoplayPending) {
                boolean playListPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !playListPlaying)) {
                    playTrack(0);
                }
                autoplayPending = false;
            }
        }
    }

    /**
     * Zeroes the seek bar and the elapsed time, and leaves the total time as it is.
     */
    private void resetProgressDisplay() {
        if(seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Rebuilds the playback controls from the service. They are live only when the service plays
     * this playlist: the seek bar's maximum becomes the duration, the title is filled if it still
     * shows a placeholder, and the progress loop starts while playing. Otherwise everything resets
     * to 0:00 with the "no track" title, and the rows are redrawn.
     */
    private void updatePlayerControls() {
        seekBar = findViewById(R.id.seekbar);
        if(seekBar != null) {
            AudioService service = audioService;
            if(service != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if(service.isTrackLoaded()) {
                    int duration = service.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when no view is cached, nothing has been set yet,
                    // or the title still shows "no track", so a newer status or error text is
                    // kept.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }
                    int currentPosition = service.getCurrentPosition();
                    String text;
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        text = TimeFormatter.formatTime(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    duration = service.getDuration();
                    if(duration != -1) {
                        text = TimeFormatter.formatTime(duration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);
                    if(service.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags seek, and only while this
                // playlist is playing, but the elapsed label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser) {
                            if(audioService != null) {
                                if(isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(service.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Nothing from this playlist is playing, so blinking stops and the rows are
                // redrawn with the current state.
                resetBlinker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True when the cache service is bound, the name is non-empty and the file at the service's
     * path exists. CacheSyncTask calls this from its background thread.
     */
    private boolean hasCachedFile(String trackFilename) {
        return audioCacheService != null && trackFilename != null && trackFilename.length() > 0 &&
                new File(audioCacheService.getFilePath(trackFilename)).exists();
    }

    /**
     * Plays a track through the service. It sets the playlist index, gets the item through the
     * adapter, and gives the service this playlist before sending the play intent with the index.
     * If not yet bound, the same intent is used to bind and the connection callback refreshes the
     * controls; otherwise they refresh now. An index with no item only moves the playlist cursor.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(intent);

            // Clearing the cached title view makes updatePlayerControls replace the title with the
            // service's now-playing text.
            trackTitleView = null;
            if(!serviceBound) {
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. onPrepareDialog fetches stream
     * metadata only in that case, and otherwise shows the info with empty metadata.
     */
    private boolean isTrackChanged(String trackName) {
        return trackName != null && !trackName.equals(lastBadHtml);
    }

    /**
     * After stopping the blink, the time is left visible, so it does not stay hidden after an odd
     * number of runs. Nothing happens before the view has been found.
     */
    private void resetBlinker() {
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the shuffle and repeat icons from the effective modes, which include the preference
     * and fallback chain.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * A value of -1 means no custom toolbar color. The accent then comes from the toolbar theme's
     * text color when that theme attribute exists, and otherwise the previous accent stays.
     * iconColor is the theme's secondary text color derived from the accent, or the accent itself
     * without a toolbar theme.
     */
    private void applyToolbarColors(final int customBackgroundColor) {
        if(customBackgroundColor == -1) {
            int toolbar_theme_attr = ThemeUtils.getResourceAttribute(Audio59723.this, R.attr.toolbar_theme);
            if(toolbar_theme_attr != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(Audio59723.this, toolbar_theme_attr));
            }
        } else {
            accentColor = customBackgroundColor;
        }
        iconColor = accentColor;
        int toolbar_theme_attr = ThemeUtils.getResourceAttribute(Audio59723.this, R.attr.toolbar_theme);
        if(toolbar_theme_attr != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeAttributes(Audio59723.this, toolbar_theme_attr), accentColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds entries only for a valid position. Each entry uses the action as its group id and the
     * position as its item id, which onContextItemSelected decodes. The ringtone entry also needs
     * a phone device.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(canSetRingtone && isPhoneDevice()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(canSetNotification) {
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(canSetAlarm) {
                menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(canShare) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio59723_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Possible parent activities are listed in a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is decided by the shared helper with the "material" style.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A value of -1 means no custom background, so the control panel keeps its layout color while
     * the item colors are still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int customBackgroundColor, int customToolbarItemColor) {
        if(customBackgroundColor != -1) {
            toolbarColor = customBackgroundColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(customToolbarItemColor);
    }

    /**
     * Loads the content ad again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the screen, restores the track info state, reads the autoplay request and gets the
     * playlist, either at once from resources or through the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean trackInfoOpen = false;

        setToolbarTitle(R.string.Audio59723_activity_title);

        // The controls layout is inflated into the stub, and the stub is hidden if inflation
        // returns null.
        ViewStub controls = findViewById(R.id.music_controls);
        if(controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            if(controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Each player button sends its clicks to onClick, which dispatches by view id.
        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        // Fixed size is declared because adapter changes do not alter the list's own bounds.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appId == -1) {
            appId = AppNameResolver.getAppNameResId(this);
        }

        // Restores the track info dialog state. A saved pendingItem means a fetch was under way;
        // trackInfoOpen is then set, so the playlist below is loaded with a max age of 0.
        if(savedInstanceState != null) {
            trackInfoOpen = savedInstanceState.getBoolean(STATE_SHOWING);
            showingTrackInfo = trackInfoOpen;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_HTML);
            pendingItem = savedInstanceState.getParcelable(STATE_PENDING);
            if(pendingItem != null) {
                trackInfoOpen = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(STATE_PROGRESS_WHEN_READY);
            refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }
        // The launching intent may name a track to start. autoplayPending always begins false
        // here.
        Intent intent = getIntent();
        if(intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoplayPending = false;

        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // file, accepting one up to 86400000 ms (24 hours) old, or with a maximum age of 0 when
        // the info dialog is open or pending. A playlist that is not expandable is built from the
        // resource arrays and shown at once.
        if(!Audio59723_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio59723_track_types,
                    R.array.Audio59723_track_files
            );
            if(playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !trackInfoOpen ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storagePath = "Audio59723/playlist_6";
                expander = expander.fromResources(this,
                        R.array.Audio59723_track_files,
                        R.array.Audio59723_track_titles,
                        R.array.Audio59723_track_descriptions,
                        R.array.Audio59723_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The manager is already busy, so only a fresh start recomputes these flags. After a
            // recreate they come from the Bundle. PlaylistManagerReceiver handles the outcome.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio59723_track_types,
                        R.array.Audio59723_track_files
                );
                refreshNeeded = playlistExpandable;
            }
            // An expansion in progress shows the refresh progress now, or marks it so
            // onCreateOptionsMenu starts it.
            if(Audio59723_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Stores the current display rotation.
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }

        // Applies theme colors until onToolbarSwatchReady supplies custom ones.
        applyToolbarColors(-1);
    }

    /**
     * Binds the services and registers the receivers that onStop undoes, then syncs the controls
     * with whatever state is known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !bindPending) {
            bindPending = true;
            // Binds with the service's START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev452380.app456450.audio.action.START", null, Audio59723.this, AudioService.class);
            intent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService reports whether binding began, and that result becomes cacheBound, so onStop
        // unbinds only a binding that was made.
        if(!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts for state, now-playing text, position, track change and error.
        // AudioServiceReceiver acts on them only while this playlist plays.
        if(audioServiceReceiver == null) {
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

        // Results of setting a ringtone or sound.
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app456450.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev452380.app456450.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager outcomes for load, save and expand, and its errors.
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app456450.Audio59723.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev452380.app456450.Audio59723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev452380.app456450.Audio59723.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev452380.app456450.Audio59723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev452380.app456450.Audio59723.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // No connection may exist yet, so this shows the reset state unless audioService is still
        // set from an earlier start.
        updatePlayerControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Routes the player buttons.
     */
    @Override
    public void onClick(final View view) {
        if(view != null) {
            switch (view.getId()) {
                case R.id.play :
                    // The play button sends this playlist with its current index, or 0 without a
                    // playlist. Unlike playTrack, it does not bind the service.
                    if(audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra(EXTRA_TRACK_INDEX, playlist != null? playlist.getCurrentIndex(): 0);
                        intent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause :
                    if(audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop :
                    if(audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // When the service plays this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves, and the rows are redrawn to match the new
                // current index.
                case R.id.prev :
                    if(isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next :
                    if(isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if(playlist != null) {
                        playlist.advance(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
                case R.id.indicator_shuffle :
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist.ShuffleMode newShuffle;
                    if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        newShuffle = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(newShuffle, getString(R.string.audio_shuffle_is_on));
                    } else {
                        newShuffle = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(newShuffle, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, two taps
                // starting from OFF reach ALL_TRACKS.
                case R.id.indicator_repeat :
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch(repeatMode) {
                        case OFF :
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK :
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS :
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The refresh item stays only when refreshNeeded is set. If an expansion began before the menu
     * existed, progressWhenReady is true, and the progress starts now that the item has been
     * found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(showShareAction) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if(actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The filled menu is passed to the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A named private preferences file for the shuffle and repeat modes, separate from the
     * activity's getPreferences file used for the scroll and track position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Applies a shuffle mode to both playlists, redraws the icon, saves the mode and shows the
     * text if there is any. On SHUFFLE the local playlist is reshuffled. The service's playlist is
     * reshuffled only when there is no local playlist, or when sharesOrderWith reports that the
     * two do not share an order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if(playlist == null) {
                    servicePlaylist.shuffle();
                } else if(!servicePlaylist.sharesOrderWith(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if(text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle drawable in iconColor. SHUFFLE keeps the current drawable and
     * tints it with accentColor. Any other value gets the drawable in iconColor and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {
            int itemColor;
            switch(shuffleMode) {
                case SEQUENTIAL :
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    itemColor = iconColor;
                    break;
                case SHUFFLE :
                    itemColor = accentColor;
                    break;
                default :
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(itemColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and when the service
     * plays this playlist, so playback of another playlist shows play.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlaylistPlaying();
        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The service gets the mode through its own setRepeatMode rather than through a playlist
     * object. The local playlist, the icon and the preference follow, and the text is shown if
     * there is any.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if(text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * OFF and ALL_TRACKS use the same repeat drawable and differ only in tint, while ONE_TRACK has
     * its own drawable. The color filter set last decides the tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int itemColor;
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            switch(repeatMode) {
                case OFF :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    itemColor = iconColor;
                    break;
                case ONE_TRACK :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    itemColor = accentColor;
                    break;
                case ALL_TRACKS :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorAttribute(Audio59723.this, R.attr.colorPrimary));
                    itemColor = accentColor;
                    break;
                default :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(itemColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each time the menu opens, the radio items that match the effective shuffle and repeat modes
     * are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if(modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if(modeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleMenuID;
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMenuID = R.id.shuffle_mode_off;
                } else {
                    shuffleMenuID = R.id.shuffle_mode_on;
                }
                MenuItem shuffleSection = modeMenu.findItem(shuffleMenuID);
                if(shuffleSection != null) {
                    shuffleSection.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if(modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if(modeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuID = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case OFF :
                        repeatMenuID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK :
                        repeatMenuID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS :
                        repeatMenuID = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatSection = modeMenu.findItem(repeatMenuID);
                if(repeatSection != null) {
                    repeatSection.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar menu items and returns true for those it consumes. All others go to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The scroll position is saved first, so refreshList can restore it when the expanded
            // playlist arrives.
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop :
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The share text comes from the service when a track is loaded: its now-playing text
            // unless it is empty or "no track", plus the uri of a shareable item. Otherwise it
            // comes from the local current item through describeItem. When both give nothing, the
            // app name fills the listening_to text.
            case R.id.share: {
                String desc = "";
                AudioItem audioItem = null;
                if(audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, title);
                    }
                    audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isShareable()) {
                        if(desc.length() > 0) {
                            desc += " ";
                        }
                        desc += audioItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    desc = describeItem(playlist.getCurrentItem());
                }

                if(desc.length() == 0) {
                    desc = getString(R.string.listening_to, AppNameResolver.getAppName(Audio59723.this, appId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(sendIntent);
                handled = true;
            }
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Forms "audio_event" from EVENT_OBJECT_NAME.
     */
    private static String getEventName() {
        return EVENT_OBJECT_NAME.toLowerCase() + "_event";
    }

    /**
     * Ignores null or empty text. The single toast is created once and then only gets new text.
     */
    private void showToast(String toastText) {
        if(toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio59723.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * On return from a stop, an expandable playlist is refreshed from the manager's last status:
     * EXPANDED runs the expansion again, and SAVED reloads the file, accepting one up to 24 hours
     * old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Audio59723_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the dialog fields, the flags and the status text for onCreate. The dialog's scroll
     * offset is read from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingItem != null) {
            outState.putParcelable(STATE_PENDING, pendingItem);
        }
        outState.putString(STATE_LAST_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING, showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TITLE, trackInfoTitle);
        outState.putString(STATE_ALBUM, trackInfoAlbum);
        outState.putString(STATE_ARTIST, trackInfoArtist);
        outState.putString(STATE_YEAR, trackInfoYear);
        outState.putString(STATE_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is kept across a configuration change. onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache sync, unbinds both services, unregisters the receivers and drops the view
     * references. Either binding flag triggers the unbind, since bindService was called in both
     * cases.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable && !Audio59723_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if(syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if(serviceBound || bindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Cancels a running metadata fetch and drops the pending item and the service reference before
     * the base class is destroyed.
     */
    @Override
    public void onDestroy() {
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * If the menu item exists, its action view is expanded as progress and progressWhenReady is
     * cleared. Otherwise progressWhenReady is set so onCreateOptionsMenu starts the progress
     * later; for example, the call from onCreate during an expansion runs before the menu exists
     * and leaves it true.
     */
    private void showRefreshItem() {
        boolean startAnimation = true;
        if(refreshMenuItem != null) {
            startAnimation = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressWhenReady = startAnimation;
    }

    /**
     * Collapses the progress and clears any deferred start.
     */
    private void hideRefreshItem() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();
        retaining = false;
    }

    /**
     * Builds the two managed dialogs, and passes other ids to the base class. The info dialog's
     * view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState, and closing the
     * dialog with OK or by cancelling clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        boolean gotOne = false;
        Dialog dialog = null;
        switch(which) {
            case DIALOG_TRACK_INFO :
                gotOne = true;
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO :
                gotOne = true;
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a fetch runs cancels the task, clears the pending item and
                // removes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        if(metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default :
                break;
        }
        if(!gotOne) {
            dialog = super.onCreateDialog(which);
        }
        return dialog;
    }

    /**
     * Runs each time a dialog is shown. The info dialog is filled from the trackInfo fields, and
     * the progress dialog starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);

        switch(which) {
            case DIALOG_TRACK_INFO : {
                // The artist, album, year, stream status and description sections each show their
                // heading, line and text only when the string is non-empty, and hide all three
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting delays the scroll until the dialog has been laid out, so
                                // the restored offset applies to measured content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            } break;
            case DIALOG_GETTING_TRACK_INFO : {

                // For streams, metadata is fetched only when isTrackChanged allows it, and
                // otherwise the info is shown with empty metadata. For files, the tags are read
                // through an asset descriptor for assets, and through the uri for everything else.
                // The progress dialog stays until a listener or an error path removes it.
                final AudioItem audioItem = pendingItem;
                if(audioItem != null) {
                    if (audioItem.playerType.isStream()) {
                        if (isTrackChanged(audioItem.uri)) {
                            pendingItem = audioItem;
                            final MetadataTask.Listener trackMetadataCallback =
                                    new MetadataTask.Listener() {
                                        @Override
                                        public void onMetadataLoaded(TrackMetadata trackMetadata) {
                                            showTrackInfoAsync(audioItem, trackMetadata);
                                        }
                                    };
                            StreamMetadataTask t =
                                    new StreamMetadataTask(trackMetadataCallback);
                            metadataTask = t;
                            t.execute(audioItem.uri);
                        } else {
                            showTrackInfoAsync(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        final TrackInfoListener trackInfoCallback =
                                new TrackInfoListener() {
                                    @Override
                                    public void onTrackInfoLoaded(TrackInfo trackInfo) {
                                        // A file that could not be read gives null; its tags are not shown.
                                        if(trackInfo != null) {
                                            postResult(TrackMetadata.empty());
                                            return;
                                        }
                                        metadataTask = null;
                                        pendingItem = null;
                                        if(handler != null) {
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    Toast.makeText(Audio59723.this,
                                                            getString(
                                                                    R.string.error_selected_item_not_available,
                                                                    audioItem.uri),
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }

                                    public void postResult(TrackMetadata trackMetadata) {
                                        showTrackInfoAsync(audioItem, trackMetadata);
                                    }
                                };
                        // Assets sit under the playlist folder; for example, folder
                        // "Audio59723/playlist_6" and uri "a.mp3" open
                        // "Audio59723/playlist_6/a.mp3". A null or empty folder uses the uri
                        // unchanged.
                        if(audioItem.isAsset()) {
                            AssetMetadataTask t = new AssetMetadataTask(trackInfoCallback);
                            metadataTask = t;
                            try {
                                String asset = audioItem.uri;
                                // After a recreate the list may still be loading; expandPlaylist gives it this folder.
                                String folder = playlist != null ? playlist.folder : "Audio59723/playlist_6";
                                if(folder != null && !"".equals(folder)) {
                                    asset = folder + "/" + asset;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(asset);
                                t.execute(descriptor);
                            } catch ( IOException e ) {
                                // An asset that cannot be opened ends the fetch, and the progress
                                // dialog and the not-available toast are handled on the main
                                // thread.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(
                                                    Audio59723.this,
                                                    getString(
                                                            R.string.error_selected_item_not_available,
                                                            audioItem.uri),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            UriMetadataTask t = new UriMetadataTask(trackInfoCallback);
                            metadataTask = t;
                            t.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after a restore that saved none, the
                    // progress dialog is simply removed.
                    if(handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            } break;
            default :
                break;
        }
    }

    /**
     * Context menu items carry the action in the group id and the track position in the item id,
     * as added in onCreateContextMenu. An item id of -1 and any unknown group go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if(position != -1) {
            switch (item.getGroupId()) {
                // Download with autoplay. A PLAY intent for AudioService carries the index, the
                // playlist id, the manager prefix, the title and a PendingIntent that reloads the
                // saved playlist, and it is wrapped in a PendingIntent that goes to the cache
                // service with the download. The bound service is used when available, and a
                // DOWNLOAD intent otherwise. Streams and items that are not downloadable are
                // skipped.
                case CONTEXT_MENU_DOWNLOAD :
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.playerType.isStream()) {
                            // Separate codes from RequestCodeGenerator keep the play and load
                            // PendingIntents distinct, because PendingIntents with equal intents
                            // and request codes are shared.
                            int requestCode = RequestCodeGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev452380.app456450.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                            playIntent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYER_TYPE", 0);
                            if(currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYLIST_ID",
                                        currentPlaylist.playlistId);
                            }
                            playIntent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio59723_PlaylistManager.getPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev452380.app456450.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio59723_PlaylistManager.createLoadIntent(this,
                                    "Audio59723_playlist.json");
                            playIntent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                if(audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true,
                                            autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev452380.app456450.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    downloadIntent.putExtra("com.mivorio.dev452380.app456450.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev452380.app456450.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev452380.app456450.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // A plain download without autoplay, using the same bound and unbound paths.
                case CONTEXT_MENU_DOWNLOAD_ASYNC :
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.playerType.isStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev452380.app456450.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class
                                );
                                downloadIntent.putExtra("com.mivorio.dev452380.app456450.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev452380.app456450.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service. When unbound, nothing
                // happens.
                case CONTEXT_MENU_STOP_DOWNLOAD_ASYNC :
                    if(playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when unbound.
                case CONTEXT_MENU_DELETE_DOWNLOAD :
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if(audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.dev452380.app456450.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class
                                );
                                deleteIntent.putExtra("com.mivorio.dev452380.app456450.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Resets a track's saved progress to 0. For the item now playing from this
                // playlist, the service also seeks to 0; otherwise only the cache entry changes.
                // The flag then means that something changed, and it triggers a redraw of the
                // rows.
                case CONTEXT_MENU_RESET_POSITION :
                    if (audioService != null && playlist != null) {
                        boolean fileIsPlaying = isPlaylistPlaying() && playlist.isCurrentIndex(position);
                        if (fileIsPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getItemUri(position), 0);
                            }
                            fileIsPlaying = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getItemUri(position), 0);
                            fileIsPlaying = true;
                        }
                        if (fileIsPlaying) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Both play entries start the track the same way a row tap does.
                case CONTEXT_MENU_PLAY :
                case CONTEXT_MENU_PLAY_ALT :
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause acts only on the current item of the playlist the service is playing.
                case CONTEXT_MENU_PAUSE :
                    if (audioService != null && playlist != null && isPlaylistPlaying() && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null && isPlaylistPlaying() && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Shares the long-pressed item through describeItem, and reports a missing
                // playlist or item with a toast.
                case CONTEXT_MENU_SHARE :
                    if(canShare) {
                        Intent sendIntent = null;
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            String desc = "";
                            if (audioItem != null) {
                                desc = describeItem(audioItem);
                                if (desc.length() == 0) {
                                    desc = getString(R.string.listening_to, AppNameResolver.getAppName(Audio59723.this, appId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog, and onPrepareDialog then starts
                // the fetch.
                case CONTEXT_MENU_INFO :
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Setting a sound first needs write-settings access on API 23 and later, through
                // requestWriteSettings, and then storage permission, through setAsSound. Both
                // store the request and the track so later callbacks can resume.
                case CONTEXT_MENU_RINGTONE :
                    if(canSetRingtone) {
                        if (canWriteSettings()) {
                            setAsSound(REQUEST_RINGTONE_WRITE_PERMISSION, position);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE_WRITE_PERMISSION, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION :
                    if(canSetNotification) {
                        if (canWriteSettings()) {
                            setAsSound(REQUEST_NOTIFICATION_WRITE_PERMISSION, position);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION_WRITE_PERMISSION, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM :
                    if(canSetAlarm) {
                        if (canWriteSettings()) {
                            setAsSound(REQUEST_ALARM_WRITE_PERMISSION, position);
                        } else {
                            requestWriteSettings(REQUEST_ALARM_WRITE_PERMISSION, position);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package. The answer returns in onActivityResult with REQUEST_CHANGE_WRITE_SETTINGS.
     * Declining or cancelling clears the pending values.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequest = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev452380.app456450"));
                                startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * One click listener serves both buttons and tells them apart by whichButton. The cancel
     * listener covers dismissal with back or a touch outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        alert.create().show();
    }

    /**
     * Back from the write-settings screen. If access is granted now, the stored request continues
     * into setAsSound, which may still ask for storage permission. Otherwise the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CHANGE_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if(pendingRequest != -1 && pendingTrackIndex != -1) {
                    setAsSound(pendingRequest, pendingTrackIndex);
                }
            } else {
                pendingRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands a newly loaded playlist to the service. Without a service playlist, it is handed over
     * directly. If the service's playlist equals the local one, only the playback state is copied
     * before the handover. A same-identity playlist with different content keeps the current
     * track. A different playlist returns and the service is left unchanged.
     */
    private void mergePlaylist(Playlist mergePlaylist) {
        if(audioService != null && mergePlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.checkState();
                if(!servicePlaylist.isEqualTo(playlist)) {
                    if(servicePlaylist.isSamePlaylist(mergePlaylist)) {
                        // For example, if the service's index 4 still holds its current item, the
                        // new list gets index 4. If not, and the item is found by uri at 6, the
                        // new list gets 6. When it is not found, the index stays -1, which
                        // isValidIndex rejects, so the current index is left unchanged.
                        int currentIndex = servicePlaylist.getCurrentIndex();
                        if(currentIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            AudioItem audioItem = audioService.getCurrentItem();
                            currentIndex = -1;
                            if(audioItem != null) {
                                currentIndex = mergePlaylist.indexOf(audioItem);
                                if(currentIndex == -1) {
                                    currentIndex = mergePlaylist.indexOfUri(audioItem.uri);
                                }
                            }
                        }
                        if(mergePlaylist.isValidIndex(currentIndex)) {
                            mergePlaylist.setCurrentIndex(currentIndex);
                        }
                    } else {
                        return;
                    }
                }
                mergePlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(mergePlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( "com.mivorio.dev452380.app456450.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            } else if( "com.mivorio.dev452380.app456450.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }

    /**
     * Receives player broadcasts. Every action is ignored unless the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlaylistPlaying()) {
                return;
            }
            if( "com.mivorio.dev452380.app456450.broadcast.STATE_CHANGED".equals(action) ) {
                String stateName = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app456450.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to name a PlaybackState constant, and a missing or
                // unknown name throws.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(stateName);
                switch(playbackState) {
                    // Preparing shows the new title, the pause button and zero progress.
                    case Preparing :
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetBlinker();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped zeroes the progress, shows play, and blanks the title unless it
                    // already shows "no track".
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayButtons(false);
                        resetBlinker();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing triggers a full refresh, which also restarts the progress loop.
                    case Playing :
                        updatePlayerControls();
                        updatePlayButtons(true);
                        resetBlinker();
                        break;
                    // Paused shows the play button and starts the elapsed time blinking.
                    case Paused :
                        updatePlayButtons(false);
                        if(blinker != null) {
                            blinker.start();
                        }
                        break;
                    default :
                        break;
                }
                // The rows are redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if( "com.mivorio.dev452380.app456450.broadcast.POSITION_CHANGED".equals(action) ) {
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev452380.app456450.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            } else if( "com.mivorio.dev452380.app456450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                // An empty text shows "no track". A non-empty text that arrives while stopped
                // blanks the title, unless the title already shows "no track".
                String text = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.NOW_PLAYING_TEXT");
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if( "com.mivorio.dev452380.app456450.broadcast.TRACK_CHANGED".equals(action) ) {
            } else if( "com.mivorio.dev452380.app456450.broadcast.ERROR".equals(action) ) {
                // An error message replaces the title text.
                String errorMessage = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the playlist manager outcomes registered in onStart.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean merge;
            String action = intent.getAction();
            if("com.mivorio.dev452380.app456450.Audio59723.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // merge is decided against the previous playlist, before it is replaced. It is
                // true when the service has no playlist or holds the same one.
                merge = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved modes are applied to the loaded playlist, so the user's choices
                // override those stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio59723_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The playlist is saved again right after loading.
                    savePlaylistToFile();
                    if(merge) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerControls();
                    if(audioService != null && isPlaylistPlaying()) {
                        if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused &&
                                blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if("com.mivorio.dev452380.app456450.Audio59723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is built from resources.
                expandPlaylist();
            } else if("com.mivorio.dev452380.app456450.Audio59723.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                merge = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio59723_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if(merge) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh progress is hidden whether or not a playlist arrived.
                hideRefreshItem();
            } else if("com.mivorio.dev452380.app456450.Audio59723.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev452380.app456450.Audio59723.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is a PlaylistStatus name. ERROR_EXPANDING stops the refresh progress,
                // and other statuses are ignored.
                String statusCode = intent.getStringExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.STATUS");
                if(statusCode != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusCode);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default :
                            break;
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

    // Brings the cache states of the playlist's items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Returns whether any cache entry changed, so onPostExecute redraws the rows once. With
         * the player bound, each item's downloaded flag is reconciled with the file on disk,
         * queued items download when auto-download is on, stale PLAYING or STREAMING states become
         * STOPPED, and the current item takes the player's state. Without the player, only the
         * downloaded flags are reconciled. Cancelling stops the loop early.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed = false;
            if(playlist != null && audioCacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if(audioService != null) {
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist plays, currentItem is AudioItem.empty(), and isCurrent
                    // is computed against it.
                    AudioItem currentItem = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if(audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // For example, an entry flagged downloaded whose file is missing,
                                // or whose caching is off, gets setComplete false. An entry in
                                // state DOWNLOADED without the flag is completed when its file
                                // exists, and set to NONE otherwise.
                                if(cacheItem.downloaded) {
                                    if(!(cacheEnabled && hasCachedFile(cacheItem.fileName))) {
                                        audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && hasCachedFile(cacheItem.fileName)) {
                                        audioCacheService.setComplete(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // status comes from the entry read above, before any setState in
                                // this pass.
                                CacheItem.CacheState status = cacheItem.state;
                                if(autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isDownloadable() && !audioItem.playerType.isStream()) {
                                        audioCacheService.download(audioItem.uri);
                                    }
                                } else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playlistPlaying || !isCurrent)) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This runs whether or not the item has a cache entry, so the current
                            // item's state is set even without an earlier entry.
                            if(playlistPlaying && isCurrent) {
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if(audioService.isPaused()) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            if(audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if(cacheItem.downloaded) {
                                    if(cacheEnabled && hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setComplete(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(cacheEnabled && hasCachedFile(cacheItem.fileName)) {
                                        audioCacheService.setComplete(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only when the task was not cancelled, something changed, and the
         * list still exists.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if(!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
