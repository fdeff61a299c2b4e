/*
 * Shows one list of audio tracks with transport controls, playback state and a track-info dialog.
 * The list is either built straight from array resources, or, when it can be expanded, loaded,
 * expanded and saved by Audio59718_PlaylistManager, which hands it over through a static field and
 * reports back through local broadcasts. onStart binds AudioService and AudioCacheService and
 * registers three broadcast receivers, and onStop undoes all of it in the same order. The fields
 * playlist, audioService and cacheService are shared by the click handlers, the receivers, the
 * service connections and a background cache task. The list's context menu sets a track as
 * ringtone, notification or alarm sound (after a write-settings step and a storage-permission
 * step), shares it, or manages downloads and stored progress.
 */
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
 * Listens to clicks on its own transport buttons, and receives row clicks and context-menu
 * requests from the PlaylistAdapter, to which refreshList passes this activity as all three
 * listeners.
 */
public class Audio59718 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean autoResumeEnabled = true;

  /**
   * One helper shared by every instance; isParentReachable asks it, with the "material" tag,
   * whether the parent screen can be navigated to.
   */
  private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

  /**
   * Bundle key for statusText. The keys from here down are written by onSaveInstanceState and read
   * back in restorePlaylistState, so a key may only be renamed in both places at once.
   */
  private static final String StatusTextKey = "StatusText";

  private static final String NeedRefreshActionKey = "NeedRefreshAction";
  private static final String StartProgressWhenActionReadyKey = "StartProgressWhenActionReady";
  private static final String PlaylistIsExpandableKey = "PlaylistIsExpandable";

  /**
   * Intent extra, not a bundle key: onCreate reads it into autoPlayTrack, and -1 means that no
   * track should start by itself.
   */
  private static final String AutoPlayTrackKey = "AutoPlayTrack";

  private static final String TrackInfoTitleKey = "TrackInfoTitle";
  private static final String TrackInfoAlbumKey = "TrackInfoAlbum";
  private static final String TrackInfoArtistKey = "TrackInfoArtist";
  private static final String TrackInfoYearKey = "TrackInfoYear";
  private static final String TrackInfoShoutcastKey = "TrackInfoShoutcast";
  private static final String TrackInfoDescriptionKey = "TrackInfoDescription";
  private static final String TrackInfoScrollYKey = "TrackInfoScrollY";

  private static final String GettingTrackInfoKey = "GettingTrackInfo";

  private static final String LastBad7HtmlKey = "LastBad7Html";

  private static final String ShowingTrackInfoKey = "ShowingTrackInfo";

  /**
   * Dialog id of the track-info dialog. The progress dialog shown while metadata is fetched uses
   * the literal id 3 in onCreateDialog, onPrepareDialog, showTrackInfo and onContextItemSelected.
   */
  private static final int TRACK_INFO_DIALOG = 2;

  /**
   * Background colour for the inflated control bar, set only by onToolbarSwatchReady when it is
   * given a colour other than -1.
   */
  private int controlsBackgroundColor;
  /**
   * Mirrors the text shown in the track-title label. setTrackTitle updates it even when the label
   * has not been found, so the value survives recreation through the bundle and can be compared
   * against the no_track string.
   */
  private String statusText;
  /**
   * The bound service, set in onServiceConnected and cleared only in onDestroy. It may still point
   * at the old service after a disconnect, because onServiceDisconnected clears only audioBound.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set from the return value of bindService in onStart, so it is already true while the
   * connection is still pending. onStop uses it to decide whether to unbind.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Runs the cache reconciliation started in cacheConnection. onStop cancels it and drops the
   * reference.
   */
  private CacheRefreshTask cacheRefreshTask;
  /**
   * Root view of the track-info dialog, inflated in onCreateDialog and filled in onPrepareDialog.
   * It stays null until the dialog has been created once.
   */
  private View trackInfoView;

  /**
   * Vertical scroll of the dialog's description. It is captured in onSaveInstanceState only while
   * the dialog shows, and reset to 0 each time showTrackInfo opens a fresh dialog.
   */
  int trackInfoScrollY;
  /**
   * Text shown by the track-info dialog. fillTrackInfo fills these fields, they are kept across
   * recreation through the bundle, and any field left null or empty hides its section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose metadata is being fetched behind progress dialog 3. onContextItemSelected sets it
   * before showDialog(3), and showTrackInfo, the cancel listener, onDestroy and an asset-open
   * failure clear it.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * The running metadata task, if any. It is cancelled when the progress dialog is cancelled or
   * the activity is destroyed.
   */
  MetadataTask trackInfoTask;

  // Bad HTML means we don't want to check it again, especially since it can drain battery life
  volatile String lastBadHtml;

  /**
   * True when the list comes from the playlist manager service (load, expand, save). False when
   * onCreate builds it directly from the array resources and no refresh action is offered.
   */
  private boolean playlistIsExpandable;
  /**
   * When set, track 0 starts as soon as the service and the list are both ready.
   * onServiceConnected and refreshList clear it after acting on it.
   */
  private boolean pendingAutoPlay;
  private boolean retainingInstance;

  /**
   * Set in onCreate and assumed non-null by most methods that reach the adapter. Only refreshList
   * checks it for null.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * The options-menu refresh entry whose action view is expanded to show progress. It is null
   * until onCreateOptionsMenu runs, and also null when the refresh entry was removed.
   */
  private MenuItem refreshItem;
  /**
   * Remembers a request to show progress that came before the menu existed, so onCreateOptionsMenu
   * can replay it.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides in onCreateOptionsMenu whether the refresh entry stays in the menu. It is set when the
   * list is expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog is open. Both of the dialog's exits clear it, and
   * onPrepareDialog fills the dialog only while it is set.
   */
  boolean showingTrackInfo;

  /**
   * The activity's list. It may be swapped for the service's own instance in onServiceConnected,
   * or for the manager's list when a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives.
   */
  private Playlist playlist;
  private AudioCacheClient cacheConnector;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * -1 means not yet resolved; onCreate fills it once from AppNameResolver, and share texts later
   * use it to get the app name.
   */
  int appId = -1;
  /**
   * 1, 2 and 3 mean ringtone, notification and alarm sound, matching the context-menu group ids
   * and the permission request codes. -1 in either field means no request is pending.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType streamType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Default tints, replaced by applyToolbarColors. The transport buttons and labels use
   * primaryColor, and the inactive shuffle and repeat icons use secondaryColor.
   */
  private int primaryColor = 0xdfffffff;
  private int secondaryColor = 0xdfffffff;
  /**
   * audioBound becomes true when the connection arrives, while bindingStarted becomes true as soon
   * as bindService is called. Together they stop a second bind, and onStop unbinds when either one
   * is set, so a bind still in progress is also released.
   */
  private boolean audioBound = false;
  private boolean bindingStarted = false;

  /**
   * Switches for the context-menu entries and the share action. onContextItemSelected checks them
   * again, so a switch turned off also blocks an item that is already in an open menu.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;

  /**
   * Visibility that the blinker applies on its next run; it starts false.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, on the main thread, and used to post dialog work so that it runs
   * after the current callback has returned.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index taken from the launch intent. Whichever of onServiceConnected or refreshList first
   * finds both the list and the service uses it, then resets it to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Connection to AudioService. On connect it refreshes the controls, settles which list instance
   * the activity and the service share, and starts any auto-play that was waiting for the service.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The reference may be empty here; every later step checks audioService for null before
      // using it.
      audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
      audioBound = true;

      // Runs before the list is adopted, so isCurrentPlaylistPlaying compares the activity's own
      // list with the service's list.
      updatePlaybackUi();

      // A session paused on this list shows the elapsed time blinking right away, without waiting
      // for a STATE_CHANGED broadcast.
      if (audioService != null && isCurrentPlaylistPlaying()
          && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startTimeBlink();
      }

      // If the list has not been built or loaded yet, this block is skipped. The manager
      // broadcasts hand the list to the service later, and refreshList handles auto-play then.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // If the playlist from the service matches this one, just use it.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // From here on, the activity and the service work on one shared Playlist instance, so
            // selection changes made on either side are seen by the other.
            playlist = servicePlaylist;
            // Whenever the service receives or keeps a list from here, startPosition goes back to 0
            // and auto-play is turned off. Playback then starts only through an explicit play
            // request.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The adapter is pointed at the same instance, so the rows show the service's current
            // track and state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // If the service has no playlist already, set it here.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }

        // An explicit track from the intent takes precedence over pendingAutoPlay, and both are
        // cleared so refreshList does not start the track a second time.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          playTrackAt(0);
          pendingAutoPlay = false;
        }
      }

      // Shuffle and repeat icons are redrawn now that getShuffleMode and getRepeatMode can fall
      // back on the service.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared. audioService keeps its old value, and onStop still unbinds
      // because of that value.
      audioBound = false;
    }
  };

  /**
   * Connection to AudioCacheService. Each connection starts a new CacheRefreshTask, so the rows'
   * download and playback markers are brought in line every time the activity is started.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
      cacheBound = true;

      // Select the named store
      cacheService.selectCache("audio_cache.dat");

      // Merge in old version, if present
      cacheService.mergeAndDelete("Audio59718_cache.dat");

      // Bring the cache entries in line with the files and with playback; onStop cancels it.
      cacheRefreshTask = new CacheRefreshTask();
      // The task reads the activity's fields from its worker thread through this reference.
      cacheRefreshTask.activity = Audio59718.this;
      cacheRefreshTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Clearing the flag lets the next onStart bind again. cacheService itself is kept, and the
      // code that uses it only checks it for null.
      cacheBound = false;
      cacheConnector = null;
    }
  };

  /**
   * Toggles the elapsed-time label's visibility on each run, which makes it blink while paused.
   * stopTimeBlink leaves the label visible.
   */
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      // The label is found lazily by setCurrentTimeText, so the blinker does nothing until the
      // label has been looked up once.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        // The flag flips after it is applied. With the start value false, the first run hides the
        // label, the second shows it, and so on.
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service position once a second. Each run schedules the next one only while audio is
   * playing, so the polling stops by itself after a pause or a stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService == null) {
        return;
      }

      if (seekBar != null) {
        int pos = audioService.getCurrentPosition();
        // -1 is what the service reports before a position is known; the label then shows "0:00"
        // instead of a formatted time.
        if (pos != -1) {
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.formatTime(pos));
        } else {
          seekBar.setProgress(pos);
          setCurrentTimeText("0:00");
        }

        // Keep polling while audio is playing
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  @Override
  protected void setContentView() {
    // Supplies the screen layout when the base activity asks for it.
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    // Title used for analytics, read from the same string resource as the toolbar title.
    return getString(R.string.Audio59718_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  private static String getEventName() {
    // Builds "audio_event": "Audio".toLowerCase() gives "audio", and "_event" is appended.
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared parentChecker, passing this activity and the "material" tag.
    return parentChecker.isParentReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Class names of possible parent screens, read from an array resource for the base class.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The base onCreate runs first and sets the layout through setContentView(), so every
    // findViewById call below can find the screen's views.
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio59718_activity_title);

    // Inflate transport controls
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        // failed to inflate it for some reason, so remove the place-holder
        stub.setVisibility(View.GONE);
      }
    }

    // Buttons are cached in fields because updatePlayPauseButtons toggles them on every state
    // change; the null check keeps a reference that was already found.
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

    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    recyclerView = findViewById(R.id.recycler);
    // Rows do not change the RecyclerView's own size, which lets the view skip a relayout when the
    // adapter changes.
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appId == -1) {
      appId = AppNameResolver.getAppNameResId(this);
    }

    // Restores the saved state before the list is set up, because showingTrackInfo and
    // gettingTrackInfoItem decide the load age just below, and the restored flags decide the
    // refresh action.
    restorePlaylistState(savedInstanceState);

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra(AutoPlayTrackKey, -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingAutoPlay = false;

    // A load already in progress, for example one started before a configuration change, is not
    // started again; this instance gets the result through the PLAYLIST_LOADED broadcast once
    // onStart has registered the receiver.
    boolean loadingPlaylist = Audio59718_PlaylistManager.isLoading(this);
    if (!loadingPlaylist) {
      playlistIsExpandable =
              Playlist.isExpandable(this, R.array.Audio59718_track_types, R.array.Audio59718_track_files);
      if (playlistIsExpandable) {
        needRefreshAction = true;
        // A stored list older than maxAge is not accepted. 86400000 ms is 24 × 60 × 60 × 1000, one
        // day; 0 is used while the track-info dialog is open or pending.
        long maxAge = (showingTrackInfo || gettingTrackInfoItem != null) ? 0L : 86400000L;
        loadPlaylist(maxAge);
      } else {
        // Create playlist
        Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
        pb.storagePath = "Audio59718/playlist_2";
        pb = pb.fromResources(this, R.array.Audio59718_track_files,
                R.array.Audio59718_track_titles, R.array.Audio59718_track_descriptions,
                R.array.Audio59718_track_types);
        pb.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.playlistId = getClass().getName();

        playlist = pb.build();

        refreshList();
      }
    } else {
      // If there is a configuration change and the playlist is still loading, flag it as
      // expandable (if it is expandable) so we don't try reloading it again.
      if (savedInstanceState == null) {
        boolean expandable = Playlist.isExpandable(this, R.array.Audio59718_track_types, R.array.Audio59718_track_files);
        playlistIsExpandable = expandable;
        needRefreshAction = expandable;
      }

      // If expansion is still running, the spinner is requested now. Because the menu does not
      // exist yet, showRefreshAction only records the request.
      if (Audio59718_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Set this to ensure that changes in volume are applied to music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load ad banner, if present
    AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

    // Stores the current screen rotation when a default display is available.
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Passing -1 makes applyToolbarColors take the text colour from the toolbar theme until the
    // swatch arrives.
    applyToolbarColors(-1);
  }

  /**
   * Reads back everything that onSaveInstanceState wrote; with a null bundle, every field keeps
   * its initial value.
   */
  private void restorePlaylistState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfoKey);

      lastBadHtml = savedInstanceState.getString(LastBad7HtmlKey);

      // Keeping the pending item lets the restored progress dialog start the fetch again: the
      // framework recreates managed dialogs and calls onPrepareDialog for them, and that method
      // starts the task for this item.
      gettingTrackInfoItem = savedInstanceState.getParcelable(GettingTrackInfoKey);

      trackInfoTitle = savedInstanceState.getString(TrackInfoTitleKey);
      trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbumKey);
      trackInfoArtist = savedInstanceState.getString(TrackInfoArtistKey);
      trackInfoYear = savedInstanceState.getString(TrackInfoYearKey);
      trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcastKey);
      trackInfoDescription = savedInstanceState.getString(TrackInfoDescriptionKey);
      trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollYKey, 0);

      statusText = savedInstanceState.getString(StatusTextKey);
      if (statusText != null) {
        // The title view already exists at this point, so the restored text shows at once.
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean(StartProgressWhenActionReadyKey);
      needRefreshAction = savedInstanceState.getBoolean(NeedRefreshActionKey);
      playlistIsExpandable = savedInstanceState.getBoolean(PlaylistIsExpandableKey);
    }
  }

  /**
   * -1 for secondaryTextColor means no swatch colour, so the control bar keeps its background. The
   * primary colour goes to applyToolbarColors, which treats -1 the same way.
   */
  @Override
  protected void onToolbarSwatchReady(int secondaryTextColor, int primaryTextColor) {
    if (secondaryTextColor != -1) {
      controlsBackgroundColor = secondaryTextColor;

      LinearLayout musicControls = findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(controlsBackgroundColor);
      }
    }

    applyToolbarColors(primaryTextColor);
  }

  /**
   * A colour of -1 asks for the toolbar theme's text colour. If the theme attribute is missing
   * (style 0), primaryColor keeps its earlier value. secondaryColor starts as a copy of
   * primaryColor and is replaced by the theme's secondary colour when a style exists.
   */
  private void applyToolbarColors(int color) {
    if (color == -1) {
      int style = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
      if (style != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, style));
        primaryColor = color;
      }
    } else {
      primaryColor = color;
    }

    secondaryColor = primaryColor;
    int style = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
    if (style != 0) {
      secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeAttributes(this, style), primaryColor);
    }

    ImageView playButton = findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(primaryColor);
    }

    TextView currentTime = findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(primaryColor);
    }

    ImageView prevButton = findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextButton = findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    // Shuffle and repeat get the secondary tint here, but updateShuffleIndicator and
    // updateRepeatIndicator re-tint them by mode whenever the mode is shown.
    ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(primaryColor);
    }
  }

  /**
   * On return to a stopped screen, the manager's stored status decides the next step. EXPANDED
   * starts a new expansion and SAVED reloads the stored list in case this one was dropped from
   * memory. Any other status leaves the list as it is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistIsExpandable) {
      AdHelper.onActivityRestart();

      PlaylistStatus status = Audio59718_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        // Load the playlist again in case the current one got removed from memory
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // Player type is read from preferences on every start.
    streamType = PodcastPreferences.getPlayerType(this);

    // Binds with the START action so that the service is created if needed. bindingStarted is set
    // first, so a second onStart before the connection arrives does not bind twice.
    if (!audioBound && !bindingStarted) {
      bindingStarted = true;

      Intent bindIntent = new Intent("com.mivorio.dev452380.app456450.audio.action.START",
              null, this, AudioService.class);
      bindIntent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYER_TYPE", 0);
      bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound) {
      // The result of bindService tells whether a bind is now pending, which onStop needs in order
      // to unbind.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null. onStop unregisters it and sets the
    // field back to null, so each start/stop pair registers it once. LocalBroadcastManager
    // delivers only broadcasts sent within this process.
    if (audioServiceReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.mivorio.dev452380.app456450.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.dev452380.app456450.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev452380.app456450.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev452380.app456450.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev452380.app456450.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev452380.app456450.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev452380.app456450.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app456450.Audio59718.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev452380.app456450.Audio59718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev452380.app456450.Audio59718.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev452380.app456450.Audio59718.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev452380.app456450.Audio59718.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Before the service connects this shows the no-track state. onServiceConnected calls it again
    // once there is a service.
    updatePlaybackUi();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();

    // Stores the list position and the list's playback state in this activity's preferences while
    // the screen is still intact.
    saveScrollPosition();

    retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the dialog, metadata and status state that restorePlaylistState reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Saved only while a fetch is pending, so a restored null means that no progress dialog needs
    // to restart a task.
    if (gettingTrackInfoItem != null) {
      outState.putParcelable(GettingTrackInfoKey, gettingTrackInfoItem);
    }

    outState.putString(LastBad7HtmlKey, lastBadHtml);

    outState.putBoolean(ShowingTrackInfoKey, showingTrackInfo);

    // The scroll is read from the live view only while the dialog is open. Otherwise the key is
    // not written, and restoring gives 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TrackInfoScrollYKey, trackInfoScrollY);
      }
    }

    outState.putString(TrackInfoTitleKey, trackInfoTitle);
    outState.putString(TrackInfoAlbumKey, trackInfoAlbum);
    outState.putString(TrackInfoArtistKey, trackInfoArtist);
    outState.putString(TrackInfoYearKey, trackInfoYear);
    outState.putString(TrackInfoShoutcastKey, trackInfoShoutcast);
    outState.putString(TrackInfoDescriptionKey, trackInfoDescription);

    // UI state
    outState.putBoolean(StartProgressWhenActionReadyKey, startProgressWhenReady);
    outState.putBoolean(NeedRefreshActionKey, needRefreshAction);
    outState.putBoolean(PlaylistIsExpandableKey, playlistIsExpandable);

    // Status text
    outState.putString(StatusTextKey, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Order matters: the list is saved while the service is still bound and the receivers are still
   * registered, the cache task is cancelled before the cache service is unbound, and the cached
   * views are cleared last.
   */
  @Override
  public void onStop() {
    super.onStop();

    // Submit playlist changes before stopping
    if (playlistIsExpandable && !Audio59718_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheRefreshTask != null) {
      cacheRefreshTask.cancel(true);
      cacheRefreshTask = null;
    }

    // Unbind from service before stopping
    if (audioBound || bindingStarted) {
      // Also called when a bind is pending but has not connected yet, because bindService was
      // already called and must be paired with an unbind.
      unbindService(audioConnection);

      audioBound = false;
      bindingStarted = false;
    }

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    // Unregister audio broadcast receiver
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    // Unregister ringtone broadcast receiver
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    // Unregister playlist manager broadcast receiver
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Both views are looked up again on the next use, because updatePlaybackUi and the setters
    // reload them by id.
    trackTitleView = null;
    seekBar = null;

    // Stops the refresh spinner and clears startProgressWhenReady, so a pending spinner does not
    // carry past a stop.
    hideRefreshAction();
  }

  @Override
  public void onDestroy() {
    // The metadata task is cancelled before the activity goes away, so no result arrives for a
    // dead screen.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;

    // The service reference is dropped, so any callback that still runs sees null and skips its
    // work.
    audioService = null;

    super.onDestroy();
  }

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int listIndex) {
    if (playlist != null && playlist.isValidIndex(listIndex)) {
      AudioItem item = playlist.getItem(listIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);

        menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Ringtone is offered only on devices that report a phone type; see isCellularAvailable.
      if (ringtoneMenuEnabled && isCellularAvailable()) {
        menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationMenuEnabled) {
        menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmMenuEnabled) {
        menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareMenuEnabled) {
        menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    // Dialog 2 shows the metadata. Dialog 3 is an indeterminate progress dialog shown while the
    // metadata is fetched; its content comes from onPrepareDialog.
    switch (id) {
      case TRACK_INFO_DIALOG:

        LayoutInflater factory = LayoutInflater.from(this);
        // The view is kept in a field, because onPrepareDialog fills it each time the dialog is
        // shown again.
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);

        dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          // Both OK and cancel clear showingTrackInfo, so onSaveInstanceState no longer records an
          // open dialog.
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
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

      case 3:

        ProgressDialog pDialog = new ProgressDialog(this);
        dialog = pDialog;
        pDialog.setMessage(getString(R.string.getting_track_info));
        pDialog.setIndeterminate(true);
        // Cancelling stops the fetch and removes the managed dialog, so the next showDialog(3)
        // builds a fresh one and runs onPrepareDialog again.
        pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;

              removeDialog(3);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      // Fills dialog 2 from the trackInfo fields. Each section's heading, rule and text are shown
      // together, or hidden together when the value is null or empty; for example, fillTrackInfo
      // always sets the artist to "", so the artist section is hidden.
      case TRACK_INFO_DIALOG:

        // A dialog restored when showingTrackInfo is false, or before the view exists, is left
        // unfilled.
        if (!showingTrackInfo || trackInfoView == null) {
          return;
        }

        TextView titleText = trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // Dialog title
          String title = trackInfoTitle;
          // An empty title falls back to the track_has_no_title string.
          boolean titleIsValid = title != null && title.length() > 0;
          titleText.setText(titleIsValid ? title : getString(R.string.track_has_no_title));
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // Restore the saved scroll position of the description
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        break;

      // Preparing dialog 3 starts the fetch for gettingTrackInfoItem. There are three routes:
      // streams use StreamMetadataTask unless their URL equals lastBadHtml, bundled assets use
      // AssetMetadataTask on an asset descriptor, and anything else uses UriMetadataTask. Each
      // listener ends in showTrackInfo, which closes this dialog.
      case 3:

        final AudioItem itemStarted = gettingTrackInfoItem;
        if (itemStarted != null) {
          // A stream whose URL is null is also treated as known bad, because isNewBadHtml returns
          // false for null.
          if (itemStarted.playerType.isStream()) {
            // Check if this stream URL is a known source that we can parse metadata for
            if (isNewBadHtml(itemStarted.uri)) {
              gettingTrackInfoItem = itemStarted;

              MetadataTask.Listener listener = new MetadataTask.Listener() {
                @Override
                public void onMetadataLoaded(TrackMetadata metadata) {
                  // Compared by identity with the shared empty value; any such result marks this
                  // URL so the next request skips the fetch.
                  if (metadata == null || metadata == TrackMetadata.empty()) {
                    lastBadHtml = itemStarted.uri;
                  }
                  showTrackInfo(itemStarted, metadata);
                }
              };
              StreamMetadataTask streamTask = new StreamMetadataTask(listener);
              trackInfoTask = streamTask;
              streamTask.execute(new String[] { itemStarted.uri });
              return;
            }
            // There was previously an error parsing this HTML, so there is no reason to try again.
            showTrackInfo(itemStarted, TrackMetadata.empty());
            return;
          }

          gettingTrackInfoItem = itemStarted;

          // Launch background task to get track metadata.
          MetadataTask.Listener listener = new MetadataTask.Listener() {
            @Override
            public void onMetadataLoaded(TrackMetadata metadata) {
              showTrackInfo(itemStarted, metadata);
            }
          };

          if (itemStarted.isAsset()) {
            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
            trackInfoTask = assetTask;
            try {
              String fileName = itemStarted.uri;
              // Builds the asset path. With folder "Audio59718/playlist_2" and file "a.mp3" this
              // gives "Audio59718/playlist_2/a.mp3"; a null or empty folder leaves the file name
              // alone.
              String folder = playlist != null ? playlist.folder : "Audio59718/playlist_2";
              String trackPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(trackPath) });
              return;
            } catch (IOException e) {
              e.printStackTrace();

              trackInfoTask = null;
              gettingTrackInfoItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    showTrackInfo(itemStarted, TrackMetadata.empty());
                  }
                });
              }
              return;
            }
          }

          // Items that are neither streams nor local are fetched by URL with UriMetadataTask.
          UriMetadataTask remoteTask = new UriMetadataTask(listener);
          trackInfoTask = remoteTask;
          remoteTask.execute(new String[] { itemStarted.uri });
          return;
        }

        // Nothing to fetch, for example after a cancel cleared the item. Removal is posted because
        // the dialog is still being prepared here.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
            }
          });
        }
        break;
    }
  }

  /**
   * Registered in onStart for the ringtone-set and error actions of SetRingtoneService.
   */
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
   * Builds the share text from a track's tags as "Title (Album, Year, Artist)", leaving out
   * missing parts; for example, title "Song", empty album, year "1999" and artist "Band" give
   * "Song (1999, Band)". Shareable items get their URI appended after a space, and an item without
   * a title uses its URI alone. The result is always wrapped in the listening_to string.
   */
  private String describeTrack(AudioItem item) {
    String trackName = "";

    if (item != null) {
      String trackTitle = item.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        String trackAlbum = item.album;
        String trackYear = item.year;
        String artistName = item.artist;

        boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
        boolean hasYear = trackYear != null && trackYear.length() > 0;
        boolean hasArtist = artistName != null && artistName.length() > 0;

        String trackInfo = trackTitle;
        if (hasAlbum || hasYear || hasArtist) {
          // Add album if it exists
          trackInfo += " (";
          if (hasAlbum) {
            trackInfo += trackAlbum;
            if (hasYear) {
              trackInfo += ", " + trackYear;
            }

            // Add artist if it exists
            if (hasArtist) {
              trackInfo += ", " + artistName;
            }
          } else if (hasYear) {
            trackInfo += trackYear;

            // Add artist if it exists
            if (hasArtist) {
              trackInfo += ", " + artistName;
            }
          } else if (hasArtist) {
            trackInfo += artistName;
          }
          trackInfo += ")";
        }

        trackName = trackInfo;

        if (item.isShareable()) {
          if (trackName.length() > 0) {
            trackName += " ";
          }
          trackName += item.uri;
        }
      } else {
        String fileName = item.uri;
        if (fileName != null && fileName.length() > 0) {
          trackName = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, trackName);
  }

  /**
   * First step for devices that cannot write system settings. It records the request, then asks
   * for confirmation and opens the system's write-settings screen for this package with request
   * code 50. onActivityResult picks up from there.
   */
  private void requestSettingsPermission(final int type, final int listIndex) {
    pendingRequestType = type;
    pendingTrackIndex = listIndex;

    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:

            // Setting the package URI opens the write-settings page of this package directly,
            // instead of the full list of apps.
            Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev452380.app456450"));

            startActivityForResult(writeSettingsIntent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            // Declining, or any other button, drops the pending request; cancelling the dialog
            // does the same through onCancelListener.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(message, listener, onCancelListener);
  }

  /**
   * Second step: it needs external-storage write permission. If the permission is granted, the
   * sound is set at once; if not, the system asks the user, with a rationale dialog first when
   * Android advises one. The request code is the type (1, 2 or 3), which
   * onRequestPermissionsResult maps back.
   */
  private void requestSoundPermission(final int type, final int listIndex) {
    // Mark this permission request as pending in case the user leaves the app after granting
    // the WRITE_SETTINGS permission.
    pendingRequestType = type;
    pendingTrackIndex = listIndex;

    boolean hasPermission = (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    if (!hasPermission) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:

                ActivityCompat.requestPermissions(Audio59718.this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, pendingRequestType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(message, listener, onCancelListener);
      } else {
        ActivityCompat.requestPermissions(this, new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, type);
      }
    } else {
      // Types map to RingtoneManager constants: 1 ringtone, 2 notification, 3 alarm. Any other
      // value sets nothing but still clears the pending request.
      switch (type) {
        case 1:
          setSystemSound(listIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setSystemSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setSystemSound(listIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestType = -1;
      pendingTrackIndex = -1;
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener onCancelListener) {
    // The same listener serves both buttons and tells them apart by the which argument.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * True whenever the service holds the same list as this screen, whether that list is playing,
   * paused or stopped. The UI uses it to decide whether service state applies to this screen.
   */
  private boolean isCurrentPlaylistPlaying() {
    return audioService != null && playlist != null &&
          playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // Return true if pre-Marshmallow
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Settings.System.canWrite exists from API 23; older releases grant the permission at
      // install time.
      return Settings.System.canWrite(this);
    }
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request 50 is the return from the write-settings screen. If writing is now allowed, the flow
    // goes on to the storage-permission step for the same type and row; otherwise the request is
    // dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestType != -1 && pendingTrackIndex != -1) {
          requestSoundPermission(pendingRequestType, pendingTrackIndex);
        }
      } else {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // onCreateContextMenu stored the row index as the item id; -1 means this item did not come
    // from that menu.
    final int listIndex = menuItem.getItemId();
    if (listIndex == -1) {
      return super.onContextItemSelected(menuItem);
    }

    int groupId = menuItem.getGroupId();
    // Group 6 only stores the item and shows progress dialog 3; onPrepareDialog starts the actual
    // fetch.
    if (groupId == 6) {
      // Track Info
      if (playlist != null) {
        AudioItem trackItem = playlist.getItem(listIndex);
        if (trackItem != null) {
          gettingTrackInfoItem = trackItem;
          showDialog(3);
        }
      }
      return true;
    }

    switch (groupId) {
      case 1: {
        if (ringtoneMenuEnabled) {
          // Sound types go through two gates in order: write-settings access first, then storage
          // permission. Each gate resumes the flow with the same type and row once it passes.
          if (canWriteSettings()) {
            requestSoundPermission(1, listIndex);
          } else {
            requestSettingsPermission(1, listIndex);
          }
        }
      }
      break;

      case 2: {
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            requestSoundPermission(2, listIndex);
          } else {
            requestSettingsPermission(2, listIndex);
          }
        }
      }
      break;

      case 3: {
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            requestSoundPermission(3, listIndex);
          } else {
            requestSettingsPermission(3, listIndex);
          }
        }
      }
      break;

      case 4: {
        if (shareMenuEnabled) {
          Intent intent = null;

          if (playlist != null) {
            AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
              String detailsText = describeTrack(item);

              // Falls back to a listening_to text with the app name when the description is empty.
              if (detailsText.length() == 0) {
                detailsText = getString(R.string.listening_to, AppNameResolver.getAppName(this, appId));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, detailsText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
          }
        }
      }
      break;

      case 11: {
        // Add to Library
        if (playlist != null) {
          AudioItem item = playlist.getItem(listIndex);
          if (item != null && item.isDownloadable() && !item.playerType.isStream()) {
            // Each PendingIntent gets its own request code. Android treats PendingIntents that
            // differ only in their extras as the same one, so distinct codes keep the play and
            // load intents from replacing each other.
            int requestCode = RequestCodeGenerator.next();

            Playlist playlist = this.playlist;
            String title = item.title;

            Intent activityIntent = new Intent("com.mivorio.dev452380.app456450.audio.action.PLAY",
                null, this, AudioService.class);
            activityIntent.putExtra("com.mivorio.dev452380.app456450.extra.TRACK_INDEX", listIndex);
            activityIntent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              activityIntent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYLIST_ID", playlist.playlistId);
            }
            activityIntent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio59718_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              activityIntent.putExtra("com.mivorio.dev452380.app456450.extra.TITLE", title);
            }

            // The load intent lets the audio service reload this list from the saved JSON file
            // when the download starts playback.
            Intent loadPlaylistIntent = Audio59718_PlaylistManager.createLoadIntent(this, "Audio59718_playlist.json");
            activityIntent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodeGenerator.next(), loadPlaylistIntent, 0));

            PendingIntent activityPendingIntent =
                PendingIntent.getService(this, requestCode, activityIntent, 0);
            if (activityPendingIntent == null) {
              Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              break;
            }

            // The bound cache service takes the download directly. Without a connection, the same
            // request goes to AudioCacheService as a DOWNLOAD intent with autoplay and the play
            // intent attached.
            if (cacheService != null) {
              cacheService.enqueueDownload(item.uri, false, true, activityPendingIntent);
            } else {
              Intent downloadIntent = new Intent("com.mivorio.dev452380.app456450.AudioCache.action.DOWNLOAD",
                  null, this.getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev452380.app456450.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.mivorio.dev452380.app456450.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev452380.app456450.extra.AUTOPLAY_INTENT",
                  activityPendingIntent);
              startService(downloadIntent);
            }

            getEventName();
            getActivityTitleForAnalytics();
          }
        }
      }
      break;

      case 12: {
        // Download
        if (playlist != null) {
          AudioItem item = playlist.getItem(listIndex);
          if (item != null && item.isDownloadable() && !item.playerType.isStream()) {
            // Plain download without autoplay, through the bound service or through a DOWNLOAD
            // intent when the service is not connected.
            if (cacheService != null) {
              cacheService.download(item.uri);
            } else {
              Intent downloadIntent = new Intent("com.mivorio.dev452380.app456450.AudioCache.action.DOWNLOAD",
                  null, this.getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev452380.app456450.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.mivorio.dev452380.app456450.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
      }
      break;

      case 13: {
        // Cancel Download
        if (playlist != null && cacheService != null) {
          AudioItem item = playlist.getItem(listIndex);
          if (item != null) {
            cacheService.cancelDownload(item.uri);
          }
        }
      }
      break;

      case 14:
        // Play Audio
      case 15: {
        // Play (From Start)
        playTrackAt(listIndex);

        getEventName();
        getActivityTitleForAnalytics();
      }
      break;

      case 16: {
        // Pause Audio
        if (audioService != null && playlist != null) {
          // Pause and stop act only when the service is on this list and the row is its current
          // track; otherwise the request is ignored.
          boolean matchingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(listIndex);
          if (matchingTrack) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                null, this, audioService.getClass());
            startService(pauseIntent);
          }
        }
      }
      break;

      case 17: {
        // Stop Audio
        if (audioService != null && playlist != null) {
          boolean matchingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(listIndex);
          if (matchingTrack) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent stopIntent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());
            startService(stopIntent);
          }
        }
      }
      break;

      case 18: {
        // Discard Progress
        if (audioService != null && playlist != null) {
          // Stored progress is reset for the row either way. For the current track of this list
          // the service also seeks to 0. The adapter is redrawn only if something was reset, which
          // needs either a matching track or a connected cache service.
          boolean progressCleared = false;
          boolean matchingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(listIndex);
          if (matchingTrack) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);

            if (cacheService != null) {
              cacheService.updateProgress(playlist.getItemUri(listIndex), 0);
            }
            progressCleared = true;
          } else if (cacheService != null) {
            cacheService.updateProgress(playlist.getItemUri(listIndex), 0);
            progressCleared = true;
          }

          if (progressCleared) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
      break;

      case 19: {
        // Remove from Library
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(listIndex);
          if (trackItem != null) {
            // Without a connection, deletion goes to AudioCacheService as a DELETE intent for the
            // item's URI.
            if (cacheService == null) {
              Intent deleteIntent = new Intent("com.mivorio.dev452380.app456450.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev452380.app456450.extra.FROM_URI", trackItem.uri);
              startService(deleteIntent);
            } else {
              cacheService.deleteCache(trackItem.uri);
            }
          }
        }
      }
      break;

      default:
        return super.onContextItemSelected(menuItem);
    }

    return true;
  }

  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }

    switch (v.getId()) {
      case R.id.play: {
        // Play
        if (audioService != null) {
          // The list is set on the service before the play intent is sent, so the index in the
          // intent refers to this list.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;

          Intent playIntent = new Intent(audioService.getPlayAction(), null,
              this, audioService.getClass());
          playIntent.putExtra("com.mivorio.dev452380.app456450.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYER_TYPE", 0);
          startService(playIntent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      break;

      case R.id.pause: {
        // Pause
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass());
          startService(pauseIntent);
        }
      }
      break;

      case R.id.stop: {
        // Stop
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(stopIntent);
        }
      }
      break;

      case R.id.prev: {
        // Previous
        if (isCurrentPlaylistPlaying()) {
          Intent previousIntent = new Intent(audioService.getPreviousAction(), null,
              this, audioService.getClass());
          startService(previousIntent);
        } else {
          if (playlist != null) {
            playlist.previous();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;

      case R.id.next: {
        // Next
        if (isCurrentPlaylistPlaying()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null,
              this, audioService.getClass());
          startService(nextIntent);
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceType.MANUAL);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;

      case R.id.indicator_shuffle: {
        // Toggle shuffle
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      break;

      case R.id.indicator_repeat: {
        // Toggle repeat
        Playlist.RepeatMode mode = getRepeatMode();
        // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
        switch (mode) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          }
          break;
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          }
          break;
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          }
          break;
        }
      }
      break;
    }
  }

  /**
   * Applies service broadcasts to the controls. It ignores every broadcast while the service holds
   * another list, so a different list's playback never changes this screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isCurrentPlaylistPlaying()) {
        return;
      }

      if ("com.mivorio.dev452380.app456450.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.STATE");
        intent.getIntExtra("com.mivorio.dev452380.app456450.extra.PLAYER_TYPE", 0);

        // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws for a
        // missing or unknown name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // While preparing, the title is taken from the service, the position is reset to 0:00
          // and the pause button is shown.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
          }
          break;

          case Stopped: {
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopTimeBlink();
            // Stopping clears the title, unless it already reads no_track.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
          }
          break;

          case Playing: {
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopTimeBlink();
          }
          break;

          case Paused: {
            updatePlayPauseButtons(false);
            startTimeBlink();
          }
          break;

          default: {
            // Ignore other states
          }
        }

        // Every state change redraws the rows, so the playing marker follows the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev452380.app456450.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates move the seek bar only while it is cached; onStop clears the cached
        // bar, so no updates are applied between a stop and the next updatePlaybackUi.
        if (seekBar != null) {
          int pos = intent.getIntExtra("com.mivorio.dev452380.app456450.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.formatTime(pos));
        }
      } else if ("com.mivorio.dev452380.app456450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String trackTitle = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.NOW_PLAYING_TEXT");

        // An empty text becomes no_track. While stopped, any other title is blanked, unless the
        // label already shows no_track.
        boolean isEmpty = trackTitle == null || trackTitle.length() == 0;

        if (isEmpty) {
          trackTitle = getString(R.string.no_track);
        } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            trackTitle = "";
          }
        }

        setTrackTitle(trackTitle);
      } else if ("com.mivorio.dev452380.app456450.broadcast.TRACK_CHANGED".equals(action)) {
        // The track change always follows a change in state.
      } else if ("com.mivorio.dev452380.app456450.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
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
   * Handles the manager's results. LOADED and EXPANDED take the manager's static list, give it the
   * stored shuffle and repeat modes, pass it to the service and redraw. NOT_LOADED starts an
   * expansion from resources. A status of ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev452380.app456450.Audio59718.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean updateService = true;
        // Worked out against the old list, before it is replaced. The result is true only when the
        // service exists and either has no list or holds the same list as this screen.
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }

        // Use the stored shuffle mode and repeat mode,
        // since the Playlist instance does not have them set yet.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist pl = Audio59718_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshList();

          // Based off current shuffle mode, show which mode we are in
          updateModeIndicators();
          // A freshly loaded list is saved again at once; the expanded list is not, because
          // expandPlaylist already asks the manager to save after expanding.
          savePlaylist();

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updatePlaybackUi();
          if (audioService != null && isCurrentPlaylistPlaying()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
        }
      } else if ("com.mivorio.dev452380.app456450.Audio59718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.mivorio.dev452380.app456450.Audio59718.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean updateService = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist pl = Audio59718_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshList();

          updateModeIndicators();

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        hideRefreshAction();
      } else if ("com.mivorio.dev452380.app456450.Audio59718.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do
      } else if ("com.mivorio.dev452380.app456450.Audio59718.PlaylistManager.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.STATUS");
        if (message != null) {
          // The STATUS extra must name a PlaylistStatus constant; valueOf throws otherwise.
          PlaylistStatus status = PlaylistStatus.valueOf(message);
          switch (status) {
            case ERROR_EXPANDING: {
              hideRefreshAction();
            }
            break;
            default: {
              // Ignore other states
            }
          }
        }
      }
    }
  }

  // Hands the newly loaded playlist to the service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Runs only when both the service and the new list exist. If the service holds a different
    // instance that does not match the new list, this returns without handing anything over. In
    // every other case the new list ends up in the service with startPosition reset to 0.
    if (audioService != null && newPlaylist != null) {
      Playlist currentAudioServicePlaylist = audioService.getPlaylist();
      if (currentAudioServicePlaylist != null) {
        Playlist.checkState();

        // The callers assign playlist = newPlaylist before calling, so this compares the service's
        // list with the new list itself.
        if (!currentAudioServicePlaylist.isEqualTo(playlist)) {
          if (!currentAudioServicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          // Chooses which row of the new list becomes current. It is the service list's current
          // index if that row is still the service's current item; otherwise the service's current
          // item is searched in the new list, first as an item and then by URI. An index that is
          // not valid in the new list leaves its selection unchanged.
          int index = currentAudioServicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSameTrack(currentAudioServicePlaylist.getItem(index),
              audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }

          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // Copies the service's playback state so that the rows show whether the chosen track is
        // playing, paused or stopped.
        newPlaylist.playerState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionEnabled) {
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

    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Check shuffle menu item
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem currentItem = subMenu.findItem(
            getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (currentItem != null) {
          currentItem.setChecked(true);
        }
      }
    }

    // Check repeat mode menu item
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int resId = R.id.repeat_mode_off;

        switch (mode) {
          case ONE_TRACK: {
            resId = R.id.repeat_mode_single;
          }
          break;
          case ALL_TRACKS: {
            resId = R.id.repeat_mode_all;
          }
          break;
          default:
            break;
        }

        MenuItem currentItem = subMenu.findItem(resId);
        if (currentItem != null) {
          currentItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean returnValue = false;

    // Handle item selection
    switch (menuItem.getItemId()) {
      // This entry only shows the no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        returnValue = true;
        break;
      // The shuffle entries leave returnValue false, so after the mode changes the item still goes
      // on to the base class.
      case R.id.shuffle_mode_off:

        // Break out of shuffle mode
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:

        // Set shuffled mode
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.repeat_mode_off:

        // Set repeat OFF mode
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          returnValue = true;
        }
        break;
      case R.id.repeat_mode_single:

        // Set repeat single mode
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          returnValue = true;
        }
        break;
      case R.id.repeat_mode_all:

        // Set repeat all mode
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          returnValue = true;
        }
        break;

      // Refresh saves the scroll position first, because the list is replaced when the expansion
      // result arrives and refreshList restores the saved position.
      case R.id.refresh:

        returnValue = true;

        saveScrollPosition();

        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();

        break;

      case R.id.share:

        returnValue = true;

        String shareMessage = "";

        // The share text is chosen in order: now-playing text plus the shareable URI while a track
        // is loaded in the service, then the selected row's description, then a listening_to text
        // with the app name.
        boolean musicControlsEnabled = audioService != null && audioService.isTrackLoaded();
        if (musicControlsEnabled) {
          // Get currently playing audio track title, if valid.
          String nowPlayingText = audioService.getNowPlayingText();
          if (nowPlayingText != null && nowPlayingText.length() > 0 &&
              !nowPlayingText.equals(getString(R.string.no_track))) {
            shareMessage = getString(R.string.listening_to, nowPlayingText);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isShareable()) {
            if (shareMessage.length() > 0) {
              shareMessage += " ";
            }
            shareMessage += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // If no track playing, but there is a current track selected,
          // show information about it.
          shareMessage = describeTrack(playlist.getCurrentItem());
        }

        if (shareMessage.length() == 0) {
          shareMessage = getString(R.string.listening_to, AppNameResolver.getAppName(this, appId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        startActivity(shareIntent);

        break;

      case R.id.stop:

        returnValue = true;

        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(stopIntent);
        }
        break;
    }

    if (returnValue) {
      return returnValue;
    }

    return super.onOptionsItemSelected(menuItem);
  }

  private void startTimeBlink() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * The blinker may have left the label hidden, so the label is made visible again after stopping
   * it.
   */
  private void stopTimeBlink() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Looks the bar up again if onStop cleared it, then shows a zero position.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void setCurrentTimeText(String timeString) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeString);
    }
  }

  private void setTotalTimeText(String timeString) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeString);
    }
  }

  /**
   * Stores the text first so that it survives even when the label cannot be found.
   */
  private void setTrackTitle(String status) {
    statusText = status;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(status);
    }
  }

  /**
   * Refreshes the seek bar, times, title and buttons from the service. When the service holds this
   * list, the bar follows its position and accepts user seeks; otherwise every control is reset to
   * the no-track state. The bar is looked up again each time because onStop clears it.
   */
  private void updatePlaybackUi() {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isCurrentPlaylistPlaying()) {

        // Enable seekbar
        seekBar.setEnabled(true);

        if (audioService.isTrackLoaded()) {
          seekBar.setMax(audioService.getDuration());

          // The title is taken from the service only when it is unset, reads no_track, or the
          // label reference was cleared; playTrackAt clears that reference to force this.
          if (trackTitleView == null || statusText == null ||
              statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          // The position can be -1 while a streamed track is being prepared.
          int position = audioService.getCurrentPosition();
          String positionText;
          if (position != -1) {
            seekBar.setProgress(position);
            positionText = TimeFormatter.formatTime(position);
          } else {
            seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);

          int duration = audioService.getDuration();
          // A duration of -1 shows as "0:00" instead of a formatted time.
          String durationText = duration != -1 ?
              TimeFormatter.formatTime(duration) : "0:00";
          setTotalTimeText(durationText);

          // If currently playing, start updating the seekbar progress
          if (audioService.isPlaying()) {
            // Starts the once-a-second polling; progressUpdater keeps scheduling itself while
            // playback lasts.
            seekBar.postDelayed(progressUpdater, 1000L);
          }

        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek. Progress set from code, including by the poller, also
            // calls this method but fromUser is false then.
            if (fromUser && audioService != null) {
              if (isCurrentPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.formatTime(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        // Update play/pause buttons based on current state
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }

      // Disable or leave disabled seekbar
      seekBar.setEnabled(false);
      seekBar.setProgress(0);

      // Hide pause button
      updatePlayPauseButtons(false);

      // Reset labels
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");

      // Show no track title
      setTrackTitle(getString(R.string.no_track));
      stopTimeBlink();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Pause is shown and play hidden only when the flag says playing and the service holds this
   * list; in every other case play is shown.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showingTransportControl = playing && isCurrentPlaylistPlaying();

    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showingTransportControl) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showingTransportControl) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Shows progress by expanding the refresh entry's action view. If the menu does not exist yet,
   * only startProgressWhenReady is set, and onCreateOptionsMenu shows the spinner later.
   */
  private void showRefreshAction() {
    // If the menu item is not ready yet, remember to show progress once it is.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Also clears a request that is still waiting, so a spinner asked for before the menu existed
   * does not appear afterwards.
   */
  private void hideRefreshAction() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  @Override
  public final void onItemClick(int i) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (i < 0) {
      return;
    }
    playTrackAt(i);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Selects row i and asks the service to play it with a fresh start position. If the service is
   * not yet bound, the same intent is used to bind, and the UI is refreshed when
   * onServiceConnected runs. Nothing is sent while audioService is null or the adapter has no item
   * at i.
   */
  private void playTrackAt(int i) {
    if (playlist != null) {
      playlist.setCurrentIndex(i);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(i) : null;

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);

      Intent playIntent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev452380.app456450.extra.TRACK_INDEX", i);
      startService(playIntent);

      // Clearing the cached label makes updatePlaybackUi take the title from the service for the
      // new track.
      trackTitleView = null;

      if (!audioBound) {
        bindingStarted = true;
        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }

      updatePlaybackUi();
    }
  }

  /**
   * Puts the current list into the adapter, restores the saved scroll position, and then runs any
   * waiting auto-play if the service is already connected.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    // Create or update adapter
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio59718));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreScrollPosition();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        // The track is played only when the service is stopped, or when it is paused on a
        // different list, so a paused session of this same list is not restarted. autoPlayTrack is
        // cleared either way.
        if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!pendingAutoPlay) {
          return;
        }
        // Follows the same rule as the explicit-track branch above, but starts track 0.
        boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
          playTrackAt(0);
        }
      }
      pendingAutoPlay = false;
    }
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * OFF shows the plain repeat icon with the dim secondary tint. ONE_TRACK shows the repeat-one
   * icon, and ALL_TRACKS the plain icon; both end with the primaryColor tint applied after the
   * switch.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      int color;
      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = secondaryColor;
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = primaryColor;
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
          color = primaryColor;
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Reads the row saved by saveScrollPosition from this activity's own preferences file; with
   * nothing saved, the list scrolls to row 0.
   */
  private void restoreScrollPosition() {
    SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
    if (sharedPref != null) {
      int listIndex = sharedPref.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Saves the first fully visible row, or 0 when no row is fully visible, together with the list's
   * player state and current index. commit writes the file before returning.
   */
  private void saveScrollPosition() {
    if (layoutManager != null) {
      // Only a row that is completely visible is saved
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }

      SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
      if (sharedPref != null) {
        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor != null) {

          // Save list position
          editor.putInt("listIndex", listIndex);

          // Save playlist state
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * The stored preference comes first. loadShufflePref yields a value whenever the preferences
   * object exists (SEQUENTIAL if nothing was stored), so the list, service and default fallbacks
   * apply only when getPrefs returns null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = loadShufflePref();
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

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = loadRepeatPref();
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

  /**
   * A stored name that is not a ShuffleMode constant makes valueOf throw.
   */
  private Playlist.ShuffleMode loadShufflePref() {
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      return Playlist.ShuffleMode.valueOf(
          prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return null;
  }

  /**
   * Same lookup for the repeat mode, with OFF as the stored default.
   */
  private Playlist.RepeatMode loadRepeatPref() {
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return null;
  }

  /**
   * Named preferences file shared by the shuffle and repeat settings, separate from the
   * per-activity file used for the scroll position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev452380.app456450.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Applies the mode to this list (shuffling it when turned on) and to the service's list, redraws
   * the icon, stores the mode, and shows the toast if one is given. The menu entries pass null, so
   * no toast appears for them.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMessage) {
    // Shuffle/unshuffle current list
    if (playlist != null) {
      playlist.shuffleMode = shuffle;

      if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffle;

      // Only reshuffle the service playlist if it does not already hold the same tracks
      if (shuffle == Playlist.ShuffleMode.SHUFFLE
          && (playlist == null || !servicePlaylist.sharesOrderWith(playlist))) {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(shuffle);

    SharedPreferences sharedPref = getPrefs();
    if (sharedPref != null) {
      SharedPreferences.Editor editor = sharedPref.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffle.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * The service gets the mode first, so current playback follows it at once; the list, the icon
   * and the stored preference follow.
   */
  private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeat);
    }
    if (playlist != null) {
      playlist.repeatMode = repeat;
    }

    updateRepeatIndicator(repeat);

    SharedPreferences sharedPref = getPrefs();
    if (sharedPref != null) {
      SharedPreferences.Editor editor = sharedPref.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeat.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * SEQUENTIAL resets the icon and dims it. SHUFFLE keeps the current drawable and tints it with
   * primaryColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      int color;
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = secondaryColor;
          break;
        case SHUFFLE:
          color = primaryColor;
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * One Toast is reused, so quick taps replace its text instead of queueing several toasts.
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
   * Asks the manager service to write the list to "Audio59718_playlist.json". The static handover
   * must happen before startService, because the service reads the list when it handles the
   * intent. The manager answers with PLAYLIST_SAVED.
   */
  private void savePlaylist() {
    Intent savePlaylistIntent = new Intent("com.mivorio.dev452380.app456450.Audio59718.PlaylistManager.action.SAVE",
        null, this, Audio59718_PlaylistManager.class);
    savePlaylistIntent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.FILENAME", "Audio59718_playlist.json");

    // The playlist is handed over through a static variable instead of the Intent.
    Audio59718_PlaylistManager.setCurrentPlaylist(playlist);

    startService(savePlaylistIntent);
  }

  /**
   * Asks the manager to read the stored list if it is no older than maxAgeMillis. The answer
   * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one starts an expansion.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent loadPlaylistIntent = new Intent("com.mivorio.dev452380.app456450.Audio59718.PlaylistManager.action.LOAD",
        null, this, Audio59718_PlaylistManager.class);
    loadPlaylistIntent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.FILENAME", "Audio59718_playlist.json");
    loadPlaylistIntent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadPlaylistIntent);
  }

  /**
   * Hands the manager an empty list carrying the id, storage path and current modes, plus the ids
   * of the four track arrays. The manager fills the list, saves it to the JSON file and sends
   * PLAYLIST_EXPANDED, which hides the spinner shown here.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.mivorio.dev452380.app456450.Audio59718.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio59718_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.storagePath = "Audio59718/playlist_2";
    builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.playlistId = getClass().getName();

    // The playlist is handed over through a static variable instead of the Intent.
    Audio59718_PlaylistManager.setCurrentPlaylist(builder.build());

    expandIntent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.FILES_RES_ID", R.array.Audio59718_track_files);

    expandIntent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio59718_track_titles);

    expandIntent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio59718_track_descriptions);

    expandIntent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio59718_track_types);

    expandIntent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.FILENAME", "Audio59718_playlist.json");

    expandIntent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    showRefreshAction();
  }

  private boolean isCellularAvailable() {
    TelephonyManager teleMan = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as available; only a device that reports PHONE_TYPE_NONE
    // is treated as having no phone.
    return teleMan == null || teleMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Called from CacheRefreshTask's worker thread. It needs a connected cache service and a
   * non-empty name whose resolved path exists on disk.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * Maps a RingtoneManager type to a string for error messages; any other type throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    int resId = 0;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    return getString(resId);
  }

  /**
   * Checks run in order: external storage must be mounted, the list and the row must exist, the
   * item must not be a live stream, and ringtones need a phone. Only then does SetRingtoneService
   * receive the item, the list folder and the sound type.
   */
  private void setSystemSound(final int listIndex, final int sound) {
    boolean externalStorageActive = isExternalStorageMounted();
    if (!externalStorageActive) {
      String errorMsg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(sound));
      Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
    } else {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
        if (item != null) {
          if (item.playerType.isStream()) {
            // Unable to set live streams as ringtone
            String errorMsg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(sound));
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
          } else if (!isCellularAvailable() && sound == RingtoneManager.TYPE_RINGTONE) {
            // Show error if a ringtone is set on a device without a phone
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            // Let the SetRingtoneService handle the rest
            Intent setRingtoneIntent = new Intent(Audio59718.this,
                SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.mivorio.dev452380.app456450.SetRingtoneService.AUDIO_ITEM", item);
            setRingtoneIntent.putExtra("com.mivorio.dev452380.app456450.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtoneIntent.putExtra("com.mivorio.dev452380.app456450.SetRingtoneService.RINGTONE_TYPE", sound);
            startService(setRingtoneIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * True only for a non-null URL that differs from the last URL whose metadata failed; for
   * example, a URL equal to lastBadHtml gives false, and the fetch is skipped.
   */
  private boolean isNewBadHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * With real metadata, the title becomes the item title, a blank line, then the current song, and
   * the stream block has five lines: status, current and unique listeners, peak, maximum, bitrate.
   * Without metadata, only the item title is kept. Artist, album and year are always set to "", so
   * those dialog sections stay hidden.
   */
  private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
    String shoutcast;
    if (metadata != null && metadata != TrackMetadata.empty()) {
      String line = System.getProperty("line.separator");
      trackInfoTitle = metadata.getSongTitle().length() > 0
          ? item.title + line + line + metadata.getSongTitle() : item.title;
      shoutcast = new StringBuilder()
          .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(line)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(line)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(metadata.peakListeners))).append(line)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(metadata.maxListeners))).append(line)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(metadata.bitrate))).toString();
    } else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Called from the metadata listeners and from the asset-failure path. The pending task and item
   * are cleared at once, while the dialog swap is posted to the handler so that it runs on the
   * main thread after the caller returns.
   */
  void showTrackInfo(final AudioItem itemStarted, final TrackMetadata metadata) {
    trackInfoTask = null;
    gettingTrackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Progress dialog 3 is removed before dialog 2 opens, so the two are never shown
          // together.
          removeDialog(3);

          fillTrackInfo(itemStarted, metadata);
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
          isNewBadHtml(itemStarted.uri);
        }
      });
    }
  }

  /**
   * Reconciles the cache service's entries with the files on disk and with current playback, on a
   * worker thread. It returns whether any entry changed, and the adapter is redrawn only in that
   * case. The loops check isCancelled, so onStop can end the task early.
   */
  final class CacheRefreshTask extends AsyncTask {
    Audio59718 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      if (playlist != null && activity.cacheService != null) {
        boolean cachingEnabled = CachePolicy.isCacheEnabled();
        boolean canDownload = CachePolicy.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When another list is playing, isCurrent is tested against the empty item; the
          // current-track update below is skipped in that case anyway, because playingThisPlaylist
          // is false.
          AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isCurrent = item.isSameTrack(currentItem);
              if (activity.cacheService.hasEntry(url)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                // An entry marked downloaded loses that mark when caching is off or its file has
                // gone missing.
                if (cacheItem.downloaded) {
                  if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.cacheService.setComplete(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.cacheService.setComplete(url, true);
                  } else {
                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries start downloading only when automatic download is allowed and the
                // item is a downloadable non-stream. Entries left PLAYING or STREAMING for a track
                // that is no longer current are set to STOPPED.
                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.playerType.isStream()) {
                    activity.cacheService.download(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!playingThisPlaylist || !isCurrent)) {
                  activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current track is marked STREAMING or PLAYING while it plays, or
              // PAUSED while it is paused; in any other state its entry is left as it is.
              if (playingThisPlaylist && isCurrent) {
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  newState = activity.audioService.isStreaming()
                      ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.cacheService.setState(url, newState);
                changed = true;
              }
            }
          }
        } else {
          // With no audio service, only the downloaded flags and the DOWNLOADED state are checked;
          // playback states are left untouched.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.cacheService.hasEntry(url)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                if (cacheItem.downloaded) {
                  if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setComplete(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.cacheService.setComplete(url, true);
                  } else {
                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);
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

    @Override
    protected final void onPostExecute(Object result) {
      // doInBackground always returns a Boolean, so the cast and the unboxing in the test below
      // both succeed.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
