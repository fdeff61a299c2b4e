/*
 * Shows a playlist of audio tracks with transport controls, plays them through a bound
 * AudioService and tracks downloads through a bound AudioCacheService. The playlist is either
 * built at once from resource arrays or, when the arrays describe an expandable list, loaded,
 * expanded and saved by Audio59716_PlaylistManager, which reports back through local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds both services and registers the receivers, and
 * onStop reverses that and asks for a save; the service connection callbacks then reconcile the
 * activity's playlist with the one the service holds. Row context menus set ringtones after a
 * WRITE_SETTINGS step and a storage-permission step, share track text, manage downloads and open a
 * track-info dialog filled by background metadata tasks. Shuffle and repeat modes live in shared
 * preferences and are pushed to both the local and the service playlist.
 */
package com.mivorio.dev452380.app456450;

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
 * Listens for clicks on the transport buttons, for taps on playlist rows and for row context
 * menus. Three interfaces route all of these into this one activity.
 */
public class Audio59716
extends MivorioActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one helper; only isParentReachable uses it.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared with the no_track string to decide whether the title should
     * be rewritten.
     */
    private String statusText;
    /**
     * Primary colour from the toolbar swatch. onToolbarSwatchReady paints the music controls
     * background with it.
     */
    private int toolbarColor;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it. It is used to name the app in share text when no track text
     * is available.
     */
    int appNameRes = -1;
    /**
     * -1 means no ringtone request is pending. pendingRequestCode holds the menu group (1–3), and
     * pendingTrackIndex holds the track's playlist index.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Root of the track-info dialog's content, inflated when dialog 2 is created. onPrepareDialog
     * fills its sections, and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's scroll view. It is saved in onSaveInstanceState, reapplied by
     * a posted scrollTo in onPrepareDialog, and reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * These six fields hold the content of the track-info dialog. Each one travels through the
     * saved instance state, and a null or empty value hides the matching section when the dialog
     * is prepared.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It must be set
     * before showDialog(3), because onPrepareDialog reads it to choose a lookup. It is written to
     * the saved state when non-null, and it is cleared when a result arrives or the user cancels.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata lookup. Cancelling the progress dialog cancels it, and so does onDestroy.
     */
    MetadataTask infoTask;
    /**
     * Carried through the saved instance state under the key LastBad7Html. hasChanged compares a
     * stream URI with it, so a matching URI skips the stream metadata request.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is open; OK and cancel clear it. It is saved across
     * recreation, and when it is set, onCreate asks the manager for a load with a maximum age of
     * 0.
     */
    boolean showingTrackInfo;
    private AudioCacheClient cacheClient;
    private PlaylistCacheTask cacheTask;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one.
     */
    private Toast toast = null;
    /**
     * 0xdfffffff is white with alpha 0xdf (223 of 255). Both colours start at this value and are
     * replaced by applyThemeColors.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * bindPending is set when bindService is issued and serviceBound when the connection arrives.
     * onStop unbinds if either is set, so a bind that is still in flight is released as well.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Set from the return value of bindService in onStart and again in the connection callback.
     * onStop unbinds only when it is set.
     */
    private boolean cacheBound;
    private Playlist playlist;
    /**
     * Refresh action from the options menu. It is null until onCreateOptionsMenu runs, and it
     * stays null when the refresh item is removed; showRefreshSpinner then records the request in
     * progressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * A spinner request that arrived before the menu existed. onCreateOptionsMenu honours it once
     * refreshItem is known, and it is kept across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu item is kept. It is set for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * These flags are all true here. They gate the context-menu entries and the handlers for those
     * entries.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * True when the resource arrays describe an expandable playlist. It chooses between the
     * manager-driven load path and the direct build in onCreate, and onStop and onRestart act only
     * when it is set.
     */
    private boolean playlistExpandable;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Asks for track 0 to start once both the playlist and the service are available. onCreate
     * resets it, and refreshList or onServiceConnected consumes it.
     */
    private boolean pendingAutoPlay;
    /**
     * Visibility phase of the current-time label, flipped by each blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the activity's thread. The
     * metadata callbacks use it for all dialog changes.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 when there is none. It is consumed
     * once, by refreshList or by onServiceConnected, whichever first finds both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is being
     * recreated for a configuration change, and cleared in each onPause.
     */
    private boolean retained;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, and onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Looks the label up lazily and caches it. A layout without the label makes the call do
     * nothing.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * Builds share text from an item's tags. Example: title "Song", album "A", no artist and year
     * "1999" give "Song (A, 1999)"; a shareable item then gains a space and its URI. An untitled
     * item uses its bare URI, and a null item yields an empty inner string. The result is
     * formatted into the listening_to resource.
     */
    private String nowListeningText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    result = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one tag exists. Inside them the album,
                // artist and year keep that order and are joined by ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    result = result + title + " (";
                    if (hasAlbum) {
                        result = result + album;
                        if (hasArtist) {
                            result = result + ", " + artist;
                        }
                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasArtist) {
                        result = result + artist;
                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasYear) {
                        result = result + year;
                    }
                    result = result + ")";
                } else {
                    result = result + title;
                }
                // The URL is appended only in the titled branch; an untitled item already shows
                // its URI.
                if (item.isShareable()) {
                    String url = item.uri;
                    if (result.length() > 0) {
                        result = result + " ";
                    }
                    result = result + url;
                }
            }
        }
        return this.getString(R.string.listening_to, result);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio59716_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of parent activities, read from an array resource and used by the base class.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved state, reads the intent
     * and then picks a playlist source. The source step depends on the restored flags, so the
     * restore block has to come first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio59716_activity_title);
        // The controls come from a ViewStub. When the layout has no stub, the button lookups below
        // simply find whatever the layout already holds.
        ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout instead of taking one from the
            // stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prev = this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = this.findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        this.recyclerView = this.findViewById(R.id.recycler);
        // Content changes in the rows do not change the list's own size, so the RecyclerView can
        // skip a full relayout on updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo = false;
        // The app name resource is resolved only once per instance.
        if (this.appNameRes == -1) {
            this.appNameRes = AppNameResolver.getAppNameResId(this);
        }
        // These keys must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was under way before recreation; like an open dialog, it makes the
            // playlist load below use a maximum age of 0.
            restoringTrackInfo = this.gettingTrackInfo != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is reapplied at once, so the header does not flash blank before
            // the service connects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means the intent asks for no automatic playback.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // When the manager is idle, this instance decides how the list is obtained. Otherwise an
        // earlier instance already started the work, and this one waits for the broadcast that
        // reports the result.
        if (!Audio59716_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio59716_track_types, R.array.Audio59716_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // 86400000 ms is 24 hours, the maximum age of the saved playlist file handed to
                // the manager's load.
                long maxAgeMillis = 86400000L;
                if (this.showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0L;
                }
                this.loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable list is built synchronously from the resource arrays and shown
                // at once; no manager broadcast is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same storage path is used in expandPlaylist and as the asset-folder fallback
                // for track info.
                expander.storagePath = "Audio59716/playlist_1";
                expander.fromResources(this, R.array.Audio59716_track_files, R.array.Audio59716_track_titles, R.array.Audio59716_track_descriptions, R.array.Audio59716_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.playlistId = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            // A fresh start while the manager is busy still needs the expandable flag. After
            // recreation the saved value is kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio59716_track_types, R.array.Audio59716_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            // Only expansion shows the refresh spinner; a plain load does not.
            if (Audio59716_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }
        // The hardware volume keys adjust playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
        // The rotation read here is kept in the rotation field.
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 means there is no swatch colour, so applyThemeColors takes its colours from the
        // toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Asks the manager service to load the saved JSON playlist, accepting a file no older than
     * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the second one triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent("com.mivorio.dev452380.app456450.Audio59716.PlaylistManager.action.LOAD", null, this, Audio59716_PlaylistManager.class);
        i.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.FILENAME", "Audio59716_playlist.json");
        i.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(i);
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Preparing dialog 3 starts the background
     * lookup whose result later replaces the spinner with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The info dialog is filled only while it is meant to be showing and its view exists.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView title = this.trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                // A missing title is replaced by the track_has_no_title text rather than left
                // blank.
                title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView content = this.trackInfoView.findViewById(R.id.artist_text);
            // Each section is a heading, a divider line and a text view. All three are shown when
            // the field has text and set to GONE otherwise, so no empty heading is left behind.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (content != null) {
                    content.setText(this.trackInfoArtist);
                    content.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (content != null) {
                    content.setVisibility(View.GONE);
                }
            }
            // The same show-or-hide rule repeats for album, year, the stream section and
            // description, each with its own three view ids.
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            content = this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (content != null) {
                    content.setText(this.trackInfoAlbum);
                    content.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (content != null) {
                    content.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            content = this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (content != null) {
                    content.setText(this.trackInfoYear);
                    content.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (content != null) {
                    content.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            content = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (content != null) {
                    content.setText(this.trackInfoShoutcast);
                    content.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (content != null) {
                    content.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            content = this.trackInfoView.findViewById(R.id.description_text);
            // Description is the last section, and only this branch schedules the scroll restore.
            // It returns early, so the hide code after it runs only when there is no description.
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (content != null) {
                    content.setText(this.trackInfoDescription);
                    content.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // restore the scroll position once the dialog has been laid out
                        scrollView.post(new Runnable() {

                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio59716.this.trackInfoScrollY);
                            }
                        });
                    }
                }
                return;
            }
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (content != null) {
                content.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            // A final local copy, so the callbacks still have the item after gettingTrackInfo is
            // cleared.
            final AudioItem audioItem = this.gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.playerType.isStream()) {
                    // hasChanged is false for a null URI or one equal to lastBadHtml. In that case
                    // no request is made and the dialog opens with empty metadata.
                    if (this.hasChanged(audioItem.uri)) {
                        this.gettingTrackInfo = audioItem;
                        StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {

                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                Audio59716.this.showTrackInfo(audioItem, metadata);
                            }
                        };
                        // The task is kept in infoTask so cancelling the spinner or destroying the
                        // activity can stop it.
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        this.infoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                this.gettingTrackInfo = audioItem;
                TrackInfoListener listener = new TrackInfoListener() {

                    @Override
                    public void onTrackInfoLoaded(TrackInfo info) {
                        // An unreadable file (null) hides the tag sections and keeps the playlist title.
                        final String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                        // The lookup state is cleared in the callback itself; only the dialog swap
                        // is posted.
                        Audio59716.this.infoTask = null;
                        Audio59716.this.gettingTrackInfo = null;
                        Audio59716.this.handler.post(new Runnable() {

                            @Override
                            public void run() {
                                Audio59716.this.removeDialog(3);
                                // A file without a title tag falls back to the playlist's title
                                // for the item.
                                Audio59716.this.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                Audio59716.this.trackInfoAlbum = album;
                                Audio59716.this.trackInfoArtist = artist;
                                Audio59716.this.trackInfoYear = year;
                                // File tracks have no stream statistics, so that section is
                                // blanked and then hidden by onPrepareDialog.
                                Audio59716.this.trackInfoShoutcast = "";
                                Audio59716.this.trackInfoDescription = audioItem.description;
                                Audio59716.this.trackInfoScrollY = 0;
                                Audio59716.this.showingTrackInfo = true;
                                Audio59716.this.showDialog(2);
                            }
                        });
                    }
                };
                // Assets are read through an AssetFileDescriptor opened here, so a missing asset
                // fails with IOException before any task runs.
                if (audioItem.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    this.infoTask = task;
                    try {
                        String assetPath = audioItem.uri;
                        // A spinner restored after a rotation asks before the list is loaded
                        // again: the list's storage path, as in expandPlaylist, stands in.
                        String assetFolder = this.playlist != null ? this.playlist.folder : "Audio59716/playlist_1";
                        // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder uses the URI as is.
                        String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetPath : assetPath;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.gettingTrackInfo = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    Audio59716.this.showTrackInfo(audioItem, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Tracks that are neither streams nor assets are looked up by their URI string.
                UriMetadataTask task = new UriMetadataTask(listener);
                this.infoTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item there is nothing to fetch. The spinner removal is posted, so it runs
            // after showDialog has finished with the dialog.
            if (this.handler != null) {
                this.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Audio59716.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Dialogs are created once per id and then reused until removeDialog. Id 2 is the info dialog,
     * whose OK and cancel both clear showingTrackInfo; id 3 is an indeterminate spinner whose
     * cancel aborts the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated with no parent, because the AlertDialog supplies the container. The
                // reference is kept for onPrepareDialog.
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Audio59716.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio59716.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a task exists. removeDialog discards the
                        // spinner so the next request builds a new one.
                        if (Audio59716.this.infoTask != null) {
                            Audio59716.this.infoTask.cancel(true);
                            Audio59716.this.infoTask = null;
                            Audio59716.this.gettingTrackInfo = null;
                            Audio59716.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * The group id selects the action. The item id carries the track's playlist index, as added in
     * onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items without an id do not come from the row menu and go to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 (track info) sets the item before showing the spinner, because onPrepareDialog
        // reads gettingTrackInfo to start the lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem gettingItem = this.playlist.getItem(itemId);
                if (gettingItem != null) {
                    this.gettingTrackInfo = gettingItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                // Ringtone, notification and alarm all take the same route: without WRITE_SETTINGS
                // the user first goes to the system settings page, and the storage permission is
                // checked afterwards.
                if (this.allowRingtone) {
                    if (this.canWriteSettings()) {
                        this.applyRingtoneWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.allowNotificationSound) {
                    if (this.canWriteSettings()) {
                        this.applyRingtoneWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.allowAlarmSound) {
                    if (this.canWriteSettings()) {
                        this.applyRingtoneWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (this.allowShare) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = this.nowListeningText(audioItem);
                            // The fallback names the app when no track text could be built.
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appNameRes));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            }
            // Group 11 downloads a track and then plays it. The play request is wrapped in a
            // PendingIntent that the cache service can fire once the download completes, and a
            // second PendingIntent lets the playlist be reloaded.
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.playerType.isStream()) {
                        // Each PendingIntent gets its own request code from RequestCodeGenerator.
                        // With flags 0, two service intents that differ only in extras would
                        // otherwise match and be merged by the system.
                        int playbackId = RequestCodeGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev452380.app456450.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev452380.app456450.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        }
                        intent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYLIST_MANAGER_PREFIX", Audio59716_PlaylistManager.getPrefixName());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev452380.app456450.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio59716_PlaylistManager.createLoadIntent(this, "Audio59716_playlist.json");
                        intent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent response = PendingIntent.getService(this, playbackId, intent, 0);
                        if (response != null) {
                            // A bound cache service is called directly. Otherwise the same URI,
                            // autoplay flag and PendingIntent travel as extras on a DOWNLOAD
                            // intent.
                            if (this.cacheService != null) {
                                this.cacheService.enqueueDownload(audioItem.uri, false, true, response);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev452380.app456450.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev452380.app456450.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev452380.app456450.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev452380.app456450.extra.AUTOPLAY_INTENT", response);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Group 12 downloads without autoplay, and like group 11 it skips streams and items
            // that cannot be downloaded.
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.playerType.isStream()) {
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev452380.app456450.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev452380.app456450.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev452380.app456450.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling a download needs the bound cache service; without it this does nothing.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row's track.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause (16) and stop (17) apply only when the service holds this playlist and the row
            // is its current track; startPosition and autoplay are reset first.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Group 18 resets a track's progress. The current track also seeks the player to 0,
            // and any track's stored cache progress is set to 0; the rows are redrawn only if
            // something was reset.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean didWork = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.updateProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        didWork = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.updateProgress(this.playlist.getItemUri(itemId), 0);
                        didWork = true;
                    }
                    if (didWork) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Group 19 deletes the cached file, either directly or through a DELETE intent when
            // the cache service is not bound.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev452380.app456450.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev452380.app456450.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Adds a row's entries. The group id selects the action and the item id carries the row index
     * i, and onContextItemSelected reads both back. Only groups 6 and 1 to 4 are added here, and
     * an invalid index adds nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem item = this.playlist.getItem(i);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices that report telephony.
            if (this.allowRingtone && this.hasTelephony()) {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotificationSound) {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarmSound) {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShare) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null && (subMenu = item.getSubMenu()) != null) {
            // The check mark goes to "off" for SEQUENTIAL and to "on" for any other shuffle mode.
            item = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (item != null) {
                item.setChecked(true);
            }
        }
        if ((item = menu.findItem(R.id.repeat_mode)) != null && (subMenu = item.getSubMenu()) != null) {
            Playlist.RepeatMode mode = this.getRepeatMode();
            int id = R.id.repeat_mode_off;
            // OFF and any unknown mode keep the default repeat_mode_off item.
            switch (mode) {
                case ONE_TRACK: {
                    id = R.id.repeat_mode_single;
                    break;
                }
                case ALL_TRACKS: {
                    id = R.id.repeat_mode_all;
                    break;
                }
                default: {
                    break;
                }
            }
            MenuItem modeItem = subMenu.findItem(id);
            if (modeItem != null) {
                modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is either pinned as an always-visible action or removed.
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. Keeping its reference lets a
        // spinner request that arrived before the menu existed be shown now.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle items report false after switching mode, so the base class still sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This screen only shows a toast for "go to current track".
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved first, so restoreListPosition in refreshList returns to
            // it once the expanded list arrives.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Share text comes from the service's now-playing text when a track is loaded,
            // skipping the no_track placeholder and adding the URI of a shareable item. Otherwise
            // it is built from the playlist's current item, and failing both it names the app.
            case R.id.share: {
                String currentTrack = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        currentTrack = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (currentTrack.length() > 0) {
                            currentTrack = currentTrack + " ";
                        }
                        currentTrack = currentTrack + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    currentTrack = this.nowListeningText(this.playlist.getCurrentItem());
                }
                if (currentTrack.length() == 0) {
                    currentTrack = this.getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appNameRes));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", currentTrack);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Play hands the activity's playlist to the service and asks to play its current index, or 0
     * when there is no playlist. Previous and next go through the service only when it holds this
     * playlist; otherwise they move the local selection and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                // Play, pause and stop need a connected service and do nothing without one.
                if (this.audioService == null) break;
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev452380.app456450.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.pause: {
                if (this.audioService == null) break;
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                break;
            }
            case R.id.stop: {
                if (this.audioService == null) break;
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                break;
            }
            case R.id.prev: {
                // isCurrentPlaylistPlaying guarantees audioService is non-null on the line below.
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    break;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.indicator_shuffle: {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    break;
                }
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                break;
            }
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            case R.id.indicator_repeat: {
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case R.id.next: {
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    break;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Negative positions, which belong to no row, are ignored.
     */
    @Override
    public final void onItemClick(int i) {
        if (i < 0) {
            return;
        }
        this.playTrack(i);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. The settings screen
        // returns no useful result code, so the permission is tested again with canWriteSettings.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.applyRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1 to 3 are the context-menu groups that applyRingtoneWithPermission passes on.
     * pendingTrackIndex is read before the reset below.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // grantResults is empty when the request is interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is dropped after every result, granted or not.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Ringtone flow once WRITE_SETTINGS is available. requestCode is the context-menu group (1
     * ringtone, 2 notification, 3 alarm) and doubles as the storage-permission request code.
     * trackIndex is the track's playlist index. Both are parked in the pending
     * fields so onRequestPermissionsResult can finish after the system prompt.
     */
    private void applyRingtoneWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // When storage access is already granted, the ringtone is set now and the pending request
        // is cleared.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1: {
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        } else {
            // After an earlier refusal the rationale dialog is shown first. Its OK asks again
            // using the stored pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            // showConfirmDialog attaches this listener to the negative button too,
                            // so any other button falls through and drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio59716.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio59716.this.pendingRequestCode);
                                return;
                            }
                        }
                        Audio59716.this.pendingRequestCode = -1;
                        Audio59716.this.pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio59716.this.pendingRequestCode = -1;
                        Audio59716.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // This request code comes back to onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }
    }

    /**
     * Reloads the content ad into the same container onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the manager service to write the current playlist to the JSON file. The playlist goes
     * through setLoadedPlaylist rather than the intent, and it is set before the service is
     * started.
     */
    private void requestPlaylistSave() {
        Intent saveIntent = new Intent("com.mivorio.dev452380.app456450.Audio59716.PlaylistManager.action.SAVE", null, this, Audio59716_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.FILENAME", "Audio59716_playlist.json");
        Audio59716_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * activity-private file that getPreferences returns, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev452380.app456450.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The list position is written on every pause, so it survives the process being killed.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retained = false;
    }

    /**
     * Mirrors the reads in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // stored value is written as it stands.
        if (this.showingTrackInfo) {
            View sv;
            if (this.trackInfoView != null && (sv = this.trackInfoView.findViewById(R.id.scrollview)) != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            boolean isSavingOrExpanding = Audio59716_PlaylistManager.isSavingOrExpanding(this);
            if (!isSavingOrExpanding) {
                this.requestPlaylistSave();
            }
        }
        // Cancelling makes the loop in doInBackground stop at its next isCancelled check and keeps
        // onPostExecute from redrawing rows.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // The audio service is unbound even if the connection has not arrived yet.
        if (this.serviceBound || this.bindPending) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.serviceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Clearing titleView makes the next updatePlaybackUi rewrite the title.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // The running lookup is cancelled so its result is not posted after the activity is gone;
        // a screen recreated meanwhile starts it again when it restores the spinner.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        super.onDestroy();
    }

    /**
     * Marks that this instance is being recreated; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For an expandable playlist, the manager's stored status decides what happens after a
     * restart: EXPANDED starts a new expansion, and SAVED reloads the file with the 24-hour
     * maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio59716_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the audio and cache services and registers the three local receivers. updatePlaybackUi
     * then shows whatever the current service reference allows until the connection callback
     * updates the screen.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The flags stop a second bind while one is active or pending.
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent("com.mivorio.dev452380.app456450.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYER_TYPE", 0);
            // Binding does not deliver this action to onStartCommand; the intent only identifies
            // the service.
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The download cache service is bound beside the audio service.
        if (!this.cacheBound) {
            // A false return leaves cacheBound unset, so the next onStart tries again.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // One receiver takes all five service broadcasts.
        if (this.serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app456450.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev452380.app456450.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev452380.app456450.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev452380.app456450.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev452380.app456450.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.serviceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app456450.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev452380.app456450.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app456450.Audio59716.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev452380.app456450.Audio59716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev452380.app456450.Audio59716.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev452380.app456450.Audio59716.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev452380.app456450.Audio59716.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // The screen is refreshed here even though the services may not have connected yet.
        this.updatePlaybackUi();
    }

    /**
     * A primaryColor of -1 means no swatch. The accent is passed on and can itself be -1, which
     * selects the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout controls = this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(accentColor);
    }

    /**
     * The active colour comes from the swatch or the toolbar theme's text colour. The inactive
     * colour is the theme's secondary text colour derived from it. Shuffle and repeat start
     * inactive until their indicators update.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeAttr = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, toolbarThemeAttr));
            }
        } else {
            this.activeColor = swatchColor;
        }
        // Without a toolbar theme both colours end up equal.
        this.inactiveColor = this.activeColor;
        int toolbarThemeAttr = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeAttributes(this, toolbarThemeAttr), this.activeColor);
        }
        ImageView button = this.findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((button = this.findViewById(R.id.pause)) != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv;
        if ((tv = this.findViewById(R.id.track_title)) != null) {
            tv.setTextColor(this.activeColor);
        }
        if ((tv = this.findViewById(R.id.time_current)) != null) {
            tv.setTextColor(this.activeColor);
        }
        if ((button = this.findViewById(R.id.prev)) != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((button = this.findViewById(R.id.next)) != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((button = this.findViewById(R.id.indicator_shuffle)) != null) {
            button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        if ((button = this.findViewById(R.id.indicator_repeat)) != null) {
            button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        if ((tv = this.findViewById(R.id.time_total)) != null) {
            tv.setTextColor(this.activeColor);
        }
    }

    /**
     * Clears the lookup state and posts the dialog swap. For stream metadata the title becomes the
     * item title, a blank line and the song, for example "Radio\n\nJazz Hour". The stream section
     * lists status, current and unique listeners, peak, maximum and bitrate, one per line.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata result) {
        this.infoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {

                @Override
                public void run() {
                    Audio59716.this.removeDialog(3);
                    String shoutcast;
                    String title;
                    // The result is compared by reference with TrackMetadata.empty(), so only that
                    // exact object counts as "no metadata".
                    if (result != null && result != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            title = audioItem.title + newline + newline + result.getSongTitle();
                        } else {
                            title = audioItem.title;
                        }
                        // A streamStatus of 0 shows offline, and any other value shows online.
                        shoutcast = Audio59716.this.getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = shoutcast + newline;
                        shoutcast = shoutcast + Audio59716.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcast = shoutcast + newline;
                        shoutcast = shoutcast + Audio59716.this.getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcast = shoutcast + newline;
                        shoutcast = shoutcast + Audio59716.this.getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcast = shoutcast + newline;
                        shoutcast = shoutcast + Audio59716.this.getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        title = audioItem.title;
                        shoutcast = "";
                    }
                    Audio59716.this.trackInfoTitle = title;
                    Audio59716.this.trackInfoShoutcast = shoutcast;
                    // Stream results carry no tags, so those sections are blanked and hidden.
                    Audio59716.this.trackInfoArtist = "";
                    Audio59716.this.trackInfoAlbum = "";
                    Audio59716.this.trackInfoYear = "";
                    Audio59716.this.trackInfoDescription = audioItem.description;
                    Audio59716.this.trackInfoScrollY = 0;
                    Audio59716.this.showingTrackInfo = true;
                    Audio59716.this.showDialog(2);
                    Audio59716.this.hasChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml.
     */
    private boolean hasChanged(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Stores the request and asks for confirmation. OK opens the system page for this package's
     * write-settings permission, with result code 50; any other button or a cancel drops the
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev452380.app456450"));
                        // onActivityResult picks up code 50 and continues with
                        // applyRingtoneWithPermission.
                        Audio59716.this.startActivityForResult(intent, 50);
                        return;
                    }
                }
                Audio59716.this.pendingRequestCode = -1;
                Audio59716.this.pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                Audio59716.this.pendingRequestCode = -1;
                Audio59716.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks that external storage is mounted, that the index is valid and that the item is not a
     * live stream, then hands the item, its folder and the type to SetRingtoneService. Each
     * failure shows a toast naming the ringtone type.
     */
    private void setRingtone(int idx, int ringtoneType) {
        if (!Audio59716.isExternalStorageMounted()) {
            String typeStr = this.getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, typeStr), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(idx)) {
                audioItem = this.playlist.getItem(idx);
            }
            if (audioItem != null) {
                if (audioItem.playerType.isStream()) {
                    String typeStr = this.getRingtoneTypeName(ringtoneType);
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, typeStr), Toast.LENGTH_LONG).show();
                    return;
                }
                // Telephony is needed only for the phone ringtone; notification and alarm sounds
                // work without it.
                if (this.hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev452380.app456450.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev452380.app456450.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev452380.app456450.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names and throws on any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                nameRes = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameRes = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                nameRes = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(nameRes);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install time, so no check is
     * needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Moves the selection, then sends a play request only if the adapter has that row and the
     * service is connected. If the service is not bound yet, it binds with the play intent and
     * defers the UI update to the connection callback.
     */
    private void playTrack(int playIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(playIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(playIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev452380.app456450.extra.TRACK_INDEX", playIndex);
            this.startService(intent);
            // Clearing the cached title view makes updatePlaybackUi rewrite the title for the new
            // track.
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindPending = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    /**
     * Scrolls back to the first fully visible row saved by saveListPosition, or to row 0 if none
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list; 0 is stored instead.
            if (listPosition == -1) {
                listPosition = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor;
            if (prefs != null && (editor = prefs.edit()) != null) {
                editor.putInt("listIndex", listPosition);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.playerState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the position is on disk before the screen goes
                // away.
                editor.commit();
            }
        }
    }

    /**
     * Applies the mode to the local and service playlists, updates the indicator, stores the
     * mode's name and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String alert) {
        if (this.playlist != null) {
            // Switching to SHUFFLE reorders the local list at once.
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when this activity has no list, or when
            // sharesOrderWith reports a different order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.sharesOrderWith(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        // The indicator is updated even when neither playlist exists.
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        SharedPreferences.Editor editor;
        if (prefs != null && (editor = prefs.edit()) != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
        }
        if (alert != null && alert.length() > 0) {
            this.showToast(alert);
        }
    }

    /**
     * SHUFFLE only recolours the icon to the active colour. SEQUENTIAL and any other mode reset
     * the plain icon with the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SHUFFLE: {
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default: {
                    break;
                }
            }
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon. ALL_TRACKS keeps the plain icon in the active
     * colour, and OFF or an unknown mode shows it in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int accent = ThemeUtils.getColorAttribute(this, R.attr.colorPrimary);
                    indicator.setColorFilter(accent);
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default: {
                    break;
                }
            }
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the new mode before the local playlist, so a running track follows it at
     * once. The mode's name is then stored for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String alert) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        SharedPreferences.Editor editor;
        if (prefs != null && (editor = prefs.edit()) != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
        }
        if (alert != null && alert.length() > 0) {
            this.showToast(alert);
        }
    }

    /**
     * Defaults to OFF when nothing is stored. valueOf throws IllegalArgumentException for a stored
     * name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences sp = this.getPrefs();
        return sp != null ? Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences sp = this.getPrefs();
        return sp != null ? Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * A saved mode wins. The playlist, then the service, then OFF are consulted only when the
     * preferences are null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.getSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.getSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The same listener serves both buttons, so callers switch on the button value.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True whenever the connected service holds a playlist with the same identity as this one,
     * whether or not audio is actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Pause is shown only when playing is true and the service holds this playlist. In every other
     * case play is shown and pause is hidden.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playIsVisible = true;
        boolean actuallyPlaying = false;
        if (playing && this.isCurrentPlaylistPlaying()) {
            actuallyPlaying = true;
        }
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (actuallyPlaying) {
                playIsVisible = false;
            }
            if (playIsVisible) {
                this.playButton.setVisibility(View.VISIBLE);
            } else {
                this.playButton.setVisibility(View.GONE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (actuallyPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expands the refresh item's action view. Before the menu exists the request is stored, and
     * onCreateOptionsMenu picks it up.
     */
    private void showRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred request, so a later menu creation shows no spinner.
     */
    private void hideRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Has two states. If the service holds this playlist, it enables seeking, shows position and
     * duration and starts the one-second updater while playing. Otherwise it resets the seek bar,
     * times, buttons and title to an idle display and redraws the rows.
     */
    private void updatePlaybackUi() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // isCurrentPlaylistPlaying already implies a non-null service.
            if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten when the view is not cached yet, when there is no
                    // status text, or when it still shows no_track.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int currentTime = this.audioService.getCurrentPosition();
                    String currentTimeText;
                    // -1 means the player has no position, and the display falls back to 0:00.
                    if (currentTime != -1) {
                        this.seekBar.setProgress(currentTime);
                        currentTimeText = TimeFormatter.formatTime(currentTime);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    this.setCurrentTime(currentTimeText);
                    int duration = this.audioService.getDuration();
                    String totalTimeText = duration != -1 ? TimeFormatter.formatTime(duration) : "0:00";
                    this.setTotalTime(totalTimeText);
                    // progressUpdater reposts itself while playback continues.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only changes made by the user seek the player; programmatic setProgress calls
                // pass fromUser false.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio59716.this.audioService != null) {
                            if (Audio59716.this.isCurrentPlaylistPlaying()) {
                                Audio59716.this.audioService.seekTo(progress);
                            }
                            Audio59716.this.setCurrentTime(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Idle state: the bar cannot be dragged and the label shows 0:00/0:00.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTimeBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes an empty template playlist with the same settings as the direct build in onCreate,
     * and passes the resource array ids in the intent. The manager expands them, saves the result
     * and broadcasts PLAYLIST_EXPANDED or an error, and the spinner stays up until one of them
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev452380.app456450.Audio59716.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio59716_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storagePath = "Audio59716/playlist_1";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.playlistId = this.getClass().getName();
        // The template is published before startService, because the manager reads it from
        // getLoadedPlaylist.
        Audio59716_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.FILES_RES_ID", R.array.Audio59716_track_files);
        intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio59716_track_titles);
        intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio59716_track_descriptions);
        intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio59716_track_types);
        intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.FILENAME", "Audio59716_playlist.json");
        // With this flag the manager saves after expanding, which is why the EXPANDED handler does
        // not request a save.
        intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshSpinner();
    }

    /**
     * Attaches the playlist to the list and restores the scroll position, then handles pending
     * autoplay once both the playlist and the service exist.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created only once; later lists are swapped in with setPlaylist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio59716));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        // Playback starts if the service is stopped, or paused on a different playlist; precedence
        // reads as isStopped() || (isPaused() && !playlistMatch). Example: paused on this same
        // playlist does not restart.
        if (this.autoPlayTrack >= 0) {
            boolean playlistMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistMatch) {
                this.playTrack(this.autoPlayTrack);
            }
            // The requested track is consumed whether or not it was played.
            this.autoPlayTrack = -1;
        } else {
            // Without any autoplay request, nothing more is done.
            if (!this.pendingAutoPlay) {
                return;
            }
            boolean playlistMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistMatch) {
                this.playTrack(0);
            }
        }
        this.pendingAutoPlay = false;
    }

    /*
     * Hands a freshly loaded playlist to the audio service, keeping the track
     * the service is currently on selected in the new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // An equal playlist needs no index fix. A different list with another identity
                // leaves the service untouched.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the item the service is
                    // playing.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // Otherwise the track is searched for in the new list, by item first and then
                    // by URI; -1 means it was not found.
                    if (newIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(newIndex), this.audioService.getCurrentItem())) {
                        AudioItem track = this.audioService.getCurrentItem();
                        if (track != null) {
                            newIndex = newPlaylist.indexOf(track);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // If the track is not found, the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * statusText is stored even when the view is missing, so the saved state and title comparisons
     * still see it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * The label is made visible again because a blink tick may have left it INVISIBLE.
     */
    private void stopTimeBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty and null texts are ignored.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible. The blinker starts
     * when the state is Paused and stops on other states.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (Audio59716.this.currentTimeView != null) {
                TextView textView = Audio59716.this.currentTimeView;
                // INVISIBLE rather than GONE, so the blinking label keeps its space and the row
                // does not shift.
                int visibility = Audio59716.this.blinkVisible ? View.VISIBLE : View.INVISIBLE;
                textView.setVisibility(visibility);
                Audio59716.this.blinkVisible = !Audio59716.this.blinkVisible;
            }
        }
    });
    /**
     * On connect, takes the service reference, refreshes the screen, starts blinking if paused,
     * reconciles playlists, runs any pending autoplay and updates both mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // serviceReference.get() may yield null; each later use of audioService in this callback
            // checks for that.
            Audio59716.this.audioService = (AudioService)((LocalBinder)service).serviceReference.get();
            Audio59716.this.serviceBound = true;
            // This runs first so the seek bar and title match the service before playlists are
            // reconciled.
            Audio59716.this.updatePlaybackUi();
            if (Audio59716.this.audioService != null && Audio59716.this.isCurrentPlaylistPlaying() && Audio59716.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio59716.this.blinker != null) {
                Audio59716.this.blinker.start();
            }
            // A non-empty service playlist with the same identity is adopted, so the activity and
            // the service share one object. An empty or missing one is given this playlist. A
            // different non-empty playlist is left alone.
            if (Audio59716.this.playlist != null && Audio59716.this.audioService != null) {
                Playlist servicePlaylist = Audio59716.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio59716.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // The adapter is switched too, so the rows show the shared instance's
                        // state.
                        Audio59716.this.playlist = servicePlaylist;
                        Audio59716.this.audioService.startPosition = 0;
                        Audio59716.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio59716.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so it receives this list without starting
                    // playback.
                    Audio59716.this.audioService.setPlaylist(Audio59716.this.playlist);
                    Audio59716.this.audioService.startPosition = 0;
                    Audio59716.this.audioService.setAutoPlay(false);
                }
                // A specific track takes priority over the generic request to start track 0.
                if (Audio59716.this.autoPlayTrack >= 0) {
                    Audio59716.this.playTrack(Audio59716.this.autoPlayTrack);
                    Audio59716.this.autoPlayTrack = -1;
                    Audio59716.this.pendingAutoPlay = false;
                } else if (Audio59716.this.pendingAutoPlay) {
                    Audio59716.this.playTrack(0);
                    Audio59716.this.pendingAutoPlay = false;
                }
            }
            Audio59716.this.updateShuffleIndicator(Audio59716.this.getShuffleMode());
            Audio59716.this.updateRepeatIndicator(Audio59716.this.getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio59716.this.serviceBound = false;
        }
    };
    /**
     * Reschedules itself every 1000 ms while the service reports playing. It stops when playback
     * stops or when onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (Audio59716.this.audioService == null || Audio59716.this.seekBar == null) {
                return;
            }
            int currentPos = Audio59716.this.audioService.getCurrentPosition();
            String currentTimeText;
            if (currentPos != -1) {
                Audio59716.this.seekBar.setProgress(currentPos);
                currentTimeText = TimeFormatter.formatTime(currentPos);
            } else {
                Audio59716.this.seekBar.setProgress(currentPos);
                currentTimeText = "0:00";
            }
            Audio59716.this.setCurrentTime(currentTimeText);
            // Checking again before reposting stops the loop once playback pauses.
            if (Audio59716.this.audioService.isPlaying()) {
                Audio59716.this.seekBar.postDelayed(Audio59716.this.progressUpdater, 1000L);
            }
        }
    };
    /**
     * On connect, selects the shared cache file, merges in this screen's own cache file, and
     * starts the background sync that reconciles cache entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Audio59716.this.cacheService = (AudioCacheService)((LocalBinder)service).serviceReference.get();
            Audio59716.this.cacheBound = true;
            // The order matters: the cache is selected before the merge, and both happen before
            // the sync task reads entries.
            Audio59716.this.cacheService.selectCache("audio_cache.dat");
            Audio59716.this.cacheService.mergeAndDelete("Audio59716_cache.dat");
            // The cache sync starts once the cache service is there; onStop cancels it.
            Audio59716.this.cacheTask = new PlaylistCacheTask();
            Audio59716.this.cacheTask.owner = Audio59716.this;
            Audio59716.this.cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flags are cleared; cacheService keeps its reference.
            Audio59716.this.cacheBound = false;
            Audio59716.this.cacheClient = null;
        }
    };

    /**
     * Reacts to service broadcasts only while the service holds this playlist, so playback of
     * another playlist does not disturb this screen.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The same-playlist check happens before any action is inspected.
            if (!Audio59716.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev452380.app456450.broadcast.STATE_CHANGED".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app456450.extra.PLAYER_TYPE", 0);
                // The state name must match a PlaybackState constant; valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(statusString)) {
                    case Preparing: {
                        if (Audio59716.this.audioService != null) {
                            Audio59716.this.setTrackTitle(Audio59716.this.audioService.getNowPlayingText());
                        }
                        Audio59716.this.updatePlayPauseButtons(true);
                        Audio59716.this.stopTimeBlink();
                        if (Audio59716.this.seekBar != null) {
                            Audio59716.this.seekBar.setProgress(0);
                        }
                        Audio59716.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio59716.this.seekBar == null) {
                            Audio59716.this.seekBar = Audio59716.this.findViewById(R.id.seekbar);
                        }
                        if (Audio59716.this.seekBar != null) {
                            Audio59716.this.seekBar.setProgress(0);
                        }
                        Audio59716.this.setCurrentTime("0:00");
                        Audio59716.this.updatePlayPauseButtons(false);
                        Audio59716.this.stopTimeBlink();
                        // After a stop the title is cleared, unless it already shows the no_track
                        // text.
                        if (Audio59716.this.statusText != null && !Audio59716.this.statusText.equals(Audio59716.this.getString(R.string.no_track))) {
                            Audio59716.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio59716.this.updatePlaybackUi();
                        Audio59716.this.updatePlayPauseButtons(true);
                        Audio59716.this.stopTimeBlink();
                        break;
                    }
                    // A paused track blinks its time; Playing and Preparing stop the blink.
                    case Paused: {
                        Audio59716.this.updatePlayPauseButtons(false);
                        if (Audio59716.this.blinker != null) {
                            Audio59716.this.blinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change so each row's state stays current.
                RecyclerView.Adapter adapter = Audio59716.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev452380.app456450.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio59716.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev452380.app456450.extra.SEEK_POSITION", 0);
                    Audio59716.this.seekBar.setProgress(position);
                    String currentTime = TimeFormatter.formatTime(position);
                    Audio59716.this.setCurrentTime(currentTime);
                }
                return;
            }
            // Empty text becomes no_track. While the player is stopped and a real title is
            // showing, the text is blanked instead.
            if ("com.mivorio.dev452380.app456450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio59716.this.getString(R.string.no_track);
                } else if (Audio59716.this.audioService != null && Audio59716.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio59716.this.statusText != null && !Audio59716.this.statusText.equals(Audio59716.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio59716.this.setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED is ignored; an ERROR replaces the title with its message.
            if (!"com.mivorio.dev452380.app456450.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev452380.app456450.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio59716.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded list replaces the current one, gets the
     * stored modes back, is synced to the service and shown. NOT_LOADED starts an expansion, and
     * errors can close the spinner.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev452380.app456450.Audio59716.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced. It is true when the service is
                // connected and holds no playlist or one with the same identity; for example, a
                // service playing another playlist gives false.
                boolean shouldPlay = !(Audio59716.this.audioService == null || Audio59716.this.audioService.getPlaylist() != null && !Audio59716.this.audioService.getPlaylist().isSamePlaylist(Audio59716.this.playlist));
                // The stored modes are read first and reapplied, so modes saved in the file do not
                // override the user's current choice.
                Playlist.RepeatMode lastRepeatMode = Audio59716.this.getRepeatMode();
                Playlist.ShuffleMode lastShuffleMode = Audio59716.this.getShuffleMode();
                Playlist loadedPlaylist = Audio59716_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio59716.this.playlist = loadedPlaylist;
                    Audio59716.this.playlist.repeatMode = lastRepeatMode;
                    Audio59716.this.playlist.shuffleMode = lastShuffleMode;
                    // Syncing runs before refreshList, so autoplay checks see the service's
                    // updated playlist.
                    Audio59716.this.syncServicePlaylist(Audio59716.this.playlist);
                    Audio59716.this.refreshList();
                    Audio59716.this.updateShuffleIndicator(Audio59716.this.getShuffleMode());
                    Audio59716.this.updateRepeatIndicator(Audio59716.this.getRepeatMode());
                    // Writes the list back with the reapplied modes.
                    Audio59716.this.requestPlaylistSave();
                    // shouldPlay is true only with a connected service, so audioService is
                    // non-null here.
                    if (shouldPlay) {
                        Audio59716.this.audioService.setPlaylist(Audio59716.this.playlist);
                        Audio59716.this.audioService.startPosition = 0;
                    }
                    Audio59716.this.updatePlaybackUi();
                    if (Audio59716.this.audioService != null && Audio59716.this.isCurrentPlaylistPlaying() && Audio59716.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio59716.this.blinker != null) {
                        Audio59716.this.blinker.start();
                    }
                }
                return;
            }
            // No saved file, or one older than the maximum age, makes the manager expand the list
            // again.
            if ("com.mivorio.dev452380.app456450.Audio59716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio59716.this.expandPlaylist();
                return;
            }
            // Same steps as a load, without a save (the manager already saved it) and with the
            // spinner hidden afterwards.
            if ("com.mivorio.dev452380.app456450.Audio59716.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldPlay = !(Audio59716.this.audioService == null || Audio59716.this.audioService.getPlaylist() != null && !Audio59716.this.audioService.getPlaylist().isSamePlaylist(Audio59716.this.playlist));
                Playlist.RepeatMode lastRepeatMode = Audio59716.this.getRepeatMode();
                Playlist.ShuffleMode lastShuffleMode = Audio59716.this.getShuffleMode();
                Playlist loadedPlaylist = Audio59716_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio59716.this.playlist = loadedPlaylist;
                    Audio59716.this.playlist.repeatMode = lastRepeatMode;
                    Audio59716.this.playlist.shuffleMode = lastShuffleMode;
                    Audio59716.this.syncServicePlaylist(Audio59716.this.playlist);
                    Audio59716.this.refreshList();
                    Audio59716.this.updateShuffleIndicator(Audio59716.this.getShuffleMode());
                    Audio59716.this.updateRepeatIndicator(Audio59716.this.getRepeatMode());
                    if (shouldPlay) {
                        Audio59716.this.audioService.setPlaylist(Audio59716.this.playlist);
                        Audio59716.this.audioService.startPosition = 0;
                    }
                }
                // The spinner closes even when no playlist was delivered.
                Audio59716.this.hideRefreshSpinner();
                return;
            }
            // PLAYLIST_SAVED is ignored. Only an ERROR whose status is ERROR_EXPANDING closes the
            // spinner; other errors leave it up.
            if (!"com.mivorio.dev452380.app456450.Audio59716.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev452380.app456450.Audio59716.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                        Audio59716.this.hideRefreshSpinner();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.mivorio.dev452380.app456450.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.mivorio.dev452380.app456450.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Runs through the playlist off the main thread, fixing cache entries whose file flags no
     * longer match the disk and marking the active track's playback state. It returns whether any
     * entry changed, and onPostExecute then redraws the rows.
     */
    final class PlaylistCacheTask
    extends AsyncTask<Void, Void, Boolean> {
        Audio59716 owner;

        @Override
        protected Boolean doInBackground(Void ... params) {
            boolean didChange = false;
            // Without a playlist or a bound cache service nothing is checked, and the result is
            // false.
            if (this.owner.playlist != null && this.owner.cacheService != null) {
                boolean isCachingEnabled = CachePolicy.isCacheEnabled();
                boolean downloadForOffline = CachePolicy.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    boolean playlistIsPlaying = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // When the service plays another playlist, activeItem is AudioItem.empty().
                    // isActive is then used only together with playlistIsPlaying, which is false.
                    AudioItem activeItem = playlistIsPlaying ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = this.owner.playlist.size();
                    int i = 0;
                    // Cancellation is checked before each item, so onStop's cancel ends the loop
                    // early.
                    while (i < itemCount && !this.isCancelled()) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isActive = item.isSameTrack(activeItem);
                            // Items without a cache entry skip the file checks, but the active
                            // track still gets its playback state below.
                            if (this.owner.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A file counts as present only with caching enabled, a
                                    // non-empty file name and an existing file at the service's
                                    // path; otherwise the downloaded flag is cleared.
                                    if (!(isCachingEnabled && this.owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.owner.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        this.owner.cacheService.setComplete(uri, false);
                                        didChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in state DOWNLOADED but not flagged is completed
                                    // when its file is present and reset to NONE when it is not;
                                    // either way it counts as a change.
                                    if (!(isCachingEnabled && this.owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.owner.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        this.owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        this.owner.cacheService.setComplete(uri, true);
                                    }
                                    didChange = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A queued item starts downloading only with auto-download on. A
                                // stale PLAYING or STREAMING entry that is no longer the active
                                // track becomes STOPPED.
                                if (downloadForOffline && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.playerType.isStream()) {
                                        this.owner.cacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playlistIsPlaying || !isActive)) {
                                    this.owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    didChange = true;
                                }
                            }
                            // The active track gets STREAMING or PLAYING while playing, and PAUSED
                            // while paused.
                            if (playlistIsPlaying && isActive) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.owner.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    didChange = true;
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    didChange = true;
                                }
                            }
                        }
                        ++i;
                    }
                } else {
                    // Without the audio service only the file checks run; no playback states are
                    // touched.
                    int itemCount = this.owner.playlist.size();
                    int i = 0;
                    while (i < itemCount && !this.isCancelled()) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.owner.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(isCachingEnabled && this.owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.owner.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        this.owner.cacheService.setComplete(uri, false);
                                        didChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!(isCachingEnabled && this.owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.owner.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        this.owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        this.owner.cacheService.setComplete(uri, true);
                                    }
                                    didChange = true;
                                }
                            }
                        }
                        ++i;
                    }
                }
            }
            return didChange;
        }

        /**
         * A task cancelled by onStop leaves the list alone.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (this.isCancelled()) {
                return;
            }
            RecyclerView.Adapter adapter;
            // The rows are redrawn only when some entry changed.
            if (result.booleanValue() && this.owner.recyclerView != null && (adapter = this.owner.recyclerView.getAdapter()) != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
