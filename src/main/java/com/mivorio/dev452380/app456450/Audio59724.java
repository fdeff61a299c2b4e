/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * keeping a seek bar, time labels, track title and the play/pause, shuffle and repeat controls in
 * step with it. The playlist is requested from Audio59724_PlaylistManager with load or expand
 * intents and comes back as local broadcasts, which PlaylistManagerReceiver stores, matches with
 * the service and shows; AudioServiceReceiver turns playback broadcasts into UI updates. Services
 * are bound and receivers registered in onStart, and all are released in onStop. Row context menus
 * set device sounds after a permission flow, share, download through AudioCacheService and open a
 * track-info dialog, while CacheSyncTask matches cache entries against files and playback.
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
 * Acts as its own listener for three event sources: View clicks on the transport and mode buttons,
 * taps on playlist rows, and the per-row context menu that PlaylistAdapter asks this activity to
 * build.
 */
public class Audio59724 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Created while the activity is constructed, so its runnables run on the main thread; the
	 * metadata and track-info callbacks post here before they touch dialogs or fields shown in the
	 * UI.
	 */
	private final Handler handler = new Handler();
	private static boolean firstLaunch = true; 
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable asks it
	 * whether the up-navigation target can be reached.
	 */
	private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();
    private LocalBroadcastManager localBroadcastManager;

	/**
	 * Flipped on each blinker tick, so the current-time label alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkState = false;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request made before the options menu exists; onCreateOptionsMenu sees it
	 * and calls startProgressUpdates again once the refresh item can be found.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set from
	 * playlistExpandable and survives recreation through the saved instance state.
	 */
	private boolean needRefreshAction;
	private boolean retainingInstance;
	/**
	 * True when the playlist resources call for expansion through the playlist manager rather than
	 * being built straight from resources; onRestart and onStop only reload or save in that case.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track starts once the playlist and the service
	 * are both ready.
	 */
	private boolean pendingExpand;
	
	/**
	 * The activity's current playlist. Load and expand broadcasts replace it, and
	 * onServiceConnected may swap in the service's own object when both describe the same
	 * playlist, after which edits made through this field also change the service's copy.
	 */
	private Playlist playlist;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheClient serviceCallback;

	/**
	 * serviceBound is set only by onServiceConnected, while bindPending marks a bindService call
	 * whose connection has not arrived yet; onStart binds only when both are false, and onStop
	 * unbinds when either is true.
	 */
	private boolean serviceBound = false;
	/**
	 * Holds the boolean that bindService returned, so it is already true before cacheConnection
	 * reports the connection.
	 */
	private boolean cacheBound = false;
	private boolean bindPending = false;
	/**
	 * These feature switches start true and gate both the context-menu entries offered and the
	 * actions taken when such an entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true the share action stays in the action bar with an icon; otherwise
	 * onCreateOptionsMenu removes it.
	 */
	private boolean shareInActionBar = true;
	/**
	 * True while the track-info dialog is meant to be open; it is saved across recreation and
	 * picks the shorter playlist max age in onCreate.
	 */
	boolean showingTrackInfo;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private CacheSyncTask cacheSyncTask;
	private int toolbarSwatchColor;
	/**
	 * -1 means the app-name resource has not been looked up yet; onCreate resolves it once and the
	 * share fallbacks pass it to AppNameResolver.getAppName.
	 */
	int appNameResId = -1;
	/**
	 * Starts as a translucent white until applyToolbarColors picks colors from the toolbar theme
	 * or swatch; accentColor tints the main controls and tintColor the inactive shuffle and repeat
	 * indicators.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;

	/**
	 * Poor man's file permission event queue.
	 */
	private int pendingRequestCode = -1;
	
	/**
	 * Poor man's file permission event queue.
	 */
	private int pendingItemIndex = -1;
	
	/**
	 * Used both as runtime-permission request codes and as the values kept in pendingRequestCode,
	 * so onRequestPermissionsResult and the settings round trip can tell which sound type to set.
	 */
	public static final int REQUEST_CODE_SET_AS_RINGTONE = 1;
	public static final int REQUEST_CODE_SET_AS_NOTIFICATION_SOUND = 2;
	public static final int REQUEST_CODE_SET_AS_ALARM_SOUND = 3;
	/**
	 * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog; they share numbers
	 * with the request codes but live in a separate id space.
	 */
	public static final int DIALOG_TRACK_INFO = 2;
	public static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Context-menu group ids: the group picks the action, while the item id carries the row
	 * position, which onContextItemSelected reads back.
	 */
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_SET_AS_RINGTONE = 1;
	private static final int MENU_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int MENU_SET_AS_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_PREDOWNLOAD = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PLAY_NEW = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESET_POSITION = 18;
	private static final int MENU_DELETE_DOWNLOAD = 19;
	/**
	 * Max age handed to the playlist manager on a normal launch: 24 * 60 * 60 * 1000 = 86,400,000
	 * ms, which fits in an int.
	 */
	private static final int FIRST_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
	/**
	 * Max age of 0, used when the activity is recreated while the track-info dialog was showing or
	 * loading.
	 */
	private static final int LATER_PLAYLIST_MAX_AGE_MILLISECS = 0;
	/**
	 * Cache file the cache service selects; on connection the entries of FILENAME_AUDIOVIDEO_CACHE
	 * are merged into it and that older file is deleted.
	 */
	private static final String FILENAME_AUDIO_CACHE = "audio_cache.dat";
	private static final String FILENAME_AUDIOVIDEO_CACHE = "Audio59724_cache.dat";
	/**
	 * Name under which the playlist manager loads and saves this playlist; every load, expand and
	 * save intent carries it.
	 */
	private static final String FILENAME_PLAYLIST = "Audio59724_playlist.json";
    /**
     * Screen rotation captured in onCreate.
     */
    private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; refreshList
	 * or onServiceConnected uses it once and then resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds share text from an item: with a title and any of album, artist or year it reads
	 * "title (album, artist, year)" with only the present parts; for example title "Song", no
	 * album, artist "B", year "1999" gives "Song (B, 1999)". Shareable items get a space and their
	 * uri appended, items without a title use the bare uri, and the result is always wrapped in
	 * R.string.listening_to.
	 */
	private String describeItem(AudioItem item) {
		String str = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					String comment = title + " (";
					if (haveAlbum) {
						comment = comment + album;
						if (haveArtist) {
							comment = comment + ", " + artist;
						}
						if (haveYear) {
							comment = comment + ", " + year;
						}
					} else if (haveArtist) {
						comment = comment + artist;
						if (haveYear) {
							comment = comment + ", " + year;
						}
					} else if (haveYear) {
						comment = comment + year;
					}

					title = comment + ")";
				}
				if (item.isShareable()) {
					// The title is non-empty on this branch, so the separating space is always
					// added before the uri.
					str = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					str = title;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					str = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, str);
	}
	
	/**
	 * Requests permission on API23+ devices before attempting to set the
	 * device sound.
	 * @param pendingRequestCode
	 * @param itemIndex
	 */
	private void requestSoundPermission(int pendingRequestCode, int itemIndex) {
		this.pendingRequestCode = pendingRequestCode;
		this.pendingItemIndex = itemIndex;
    	
    	if (ContextCompat.checkSelfPermission(this,
    	        Manifest.permission.WRITE_EXTERNAL_STORAGE)
    	        != PackageManager.PERMISSION_GRANTED) {

    	    // Should we show an explanation?
    	    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
    	            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

    	    	String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
		    	        	// The request code passed is the pending code, so the result comes
		    	        	// back to the matching case in onRequestPermissionsResult, which then
		    	        	// uses pendingItemIndex.
		    	        	ActivityCompat.
		    	        	requestPermissions(Audio59724.this,
		    	        		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		    	        		Audio59724.this.pendingRequestCode);
							break;
						default:
							// The negative button goes through this same listener, so declining
							// clears the pending request just as cancelling the dialog does.
							Audio59724.this.pendingRequestCode = -1;
							Audio59724.this.pendingItemIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio59724.this.pendingRequestCode = -1;
						Audio59724.this.pendingItemIndex = -1;
					}
				};
    	        showConfirmDialog(msg, listener, cancelListener);
    	    } else {
    	            // No explanation needed, we can request the permission.

        	        ActivityCompat.
        	        requestPermissions(this,
        	            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
        	            pendingRequestCode);
    	    }
    	} else {
    	    // Permission has already been granted

    	    switch (pendingRequestCode) {
    	    // Only the three request codes set a sound here; any other value does nothing, but the
    	    // pending pair is still cleared.
    	    case REQUEST_CODE_SET_AS_RINGTONE:
    	    	setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
        		break;
    	    case REQUEST_CODE_SET_AS_NOTIFICATION_SOUND:
    	    	setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
        		break;
    	    case REQUEST_CODE_SET_AS_ALARM_SOUND:
    	    	setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
        		break;
    	    }
    		this.pendingRequestCode = -1;
    		this.pendingItemIndex = -1;
    	}
	}

	/**
	 * Asynchronously loads the playlist from a file.
	 * @param maxAgeMillisecs The maximum age for the playlist in milliseconds.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		// Asks the playlist manager service to load the saved playlist file, passing the max age;
		// the answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
		// PlaylistManagerReceiver fall back to expandPlaylist.
		Intent intent = new Intent("com.mivorio.dev452380.app456450.Audio59724.PlaylistManager.action.LOAD");
		intent.setClass(this, Audio59724_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Rebuilds the playlist through the manager: it builds a playlist shell with the current
	 * shuffle and repeat modes, hands it over through the manager's static setter, and sends the
	 * resource array ids for files, titles, descriptions and types so the manager can expand and
	 * then save it. The refresh action shows progress until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev452380.app456450.Audio59724.PlaylistManager.action.EXPAND");
		intent.setClass(getApplicationContext(), Audio59724_PlaylistManager.class);
		
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storagePath = "Audio59724/playlist_7";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Playlist currentPlaylist = expander.build();
        // The shell is handed over through a static field rather than the intent, and this happens
        // before startService sends the EXPAND action.
        Audio59724_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.FILES_RES_ID", R.array.Audio59724_track_files);
        intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio59724_track_titles);
		intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio59724_track_descriptions);
		intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio59724_track_types);
        
        intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgressUpdates();
	}

	/**
	 * Selects the track in the activity's playlist, then needs both a row item from the adapter
	 * and a bound service, or nothing is sent. The service gets this playlist, a start position of
	 * 0 and auto-play off, and then a play action carrying the track index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

		if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev452380.app456450.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar look it up again and
            // reload the now-playing text, because a null trackTitleView is one of the conditions
            // that sets the title.
            trackTitleView = null;
        	
        	// Binding again when not connected means onServiceConnected will call updateSeekBar;
        	// when already connected the seek bar is refreshed at once.
        	if (!serviceBound) {
        		bindPending = true;
        		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        	} else {
        		updateSeekBar();
        	}
        }
	}

	private static String analyticsEventName() {
		// Lower-cases the literal, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their labels; any other type throws
	 * IllegalArgumentException, so callers pass only those three.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new java.lang.IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then restores the saved
	 * scroll position. With both a playlist and a service it handles a pending auto-play:
	 * autoPlayTrack comes before pendingExpand, and a track is started only when the service is
	 * stopped, or paused on a different playlist, so current playback on this playlist is not
	 * interrupted.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio59724);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

        restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				// Example: the service is paused on this same playlist, so samePlaylist is true
				// and nothing restarts; paused on another playlist, the requested track starts.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				// The request is used up even when nothing was started, so it cannot fire again on
				// a later refresh.
				autoPlayTrack = -1;
			} else if (pendingExpand) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else
				return;

			pendingExpand = false;
		}
	}
	
	private boolean isPlayingCurrentPlaylist() {
    	// True whenever the service holds a playlist that isSamePlaylist matches with ours,
    	// whatever the playback state; callers combine it with isPlaying or the playback state
    	// themselves.
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Updates the play and pause buttons.
	 * 
	 * @param isPlaying
	 *            true means we are playing or preparing a track, false means
	 *            stopped or paused.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Playback of another playlist still shows the play button, because the flag is forced
		// false unless the service holds this activity's playlist.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The refresh item's expanded action view serves as the busy indicator. Before the options
	 * menu exists the request is remembered in progressWhenReady, and onCreateOptionsMenu calls
	 * this method again.
	 */
	private void startProgressUpdates() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Also clears any deferred request, so a menu created later does not start the indicator.
	 */
	private void stopProgressUpdates() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on every call because onStop drops the reference. If the service
	 * is missing or holds another playlist, the controls reset to 0:00 and "no track". Otherwise
	 * the bar takes the track duration as its max and the current position, with -1 shown as 0:00,
	 * and one-second polling starts while playing. The listener is attached again on each call.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				showCurrentTimeView();
                // This uses recyclerView without a null check, so it relies on onCreate having set
                // it up before this runs.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
                return;
			}
			
			seekBar.setEnabled(true);
			boolean started = audioService.isTrackLoaded();

			if (started) {
				int duration = audioService.getDuration();

				seekBar.setMax(duration);

				// The title is reloaded only when the view reference was dropped (after playTrack
				// or onStop) or when the status is empty or "no track", so a title already set
				// from broadcasts is left alone.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int position = audioService.getCurrentPosition();

				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormatter.formatTime(duration));
				} else {
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Starts the polling loop; progressRunnable posts itself again each second for
					// as long as the service reports that it is playing.
					seekBar.postDelayed(progressRunnable, 1000);
				}
            } else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					/* Ignore programmed progress changes */
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.formatTime(progress));
					}
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Resets the thumb and the current-time label but leaves the total-time label as it is.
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
	
	/**
	 * Below API 23 the system grants no separate write-settings right, so true is returned; from
	 * API 23 it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
        boolean canWriteSettings = true;
		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(Audio59724.this);
		}
        return canWriteSettings;
	}
	
	/**
	 * First step of the set-as-sound flow when settings cannot be written: the request is stored,
	 * and OK opens the system write-settings screen for this package with request code 50.
	 * onActivityResult rechecks the grant there and moves on to the storage-permission step.
	 */
	private void requestSettingsPermission(final int requestCode, final int itemIndex) {
    	this.pendingRequestCode = requestCode;
    	this.pendingItemIndex = itemIndex;
    	String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // A "package:" uri makes the settings screen open on this app's entry rather
                    // than a list.
                    intent.setData(Uri.parse("package:com.mivorio.dev452380.app456450"));
                    startActivityForResult(intent, 50);
					break;
				default:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
        showConfirmDialog(msg, listener, cancelListener);
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument;
	 * dismissing the dialog by other means goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE makes this
		// false, which hides the ringtone entry and rejects ringtone requests.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 0xFFFFFFFF (opaque white) means no text color was given: the toolbar theme's text color is
	 * used if the theme attribute exists, otherwise accentColor keeps its old value. tintColor
	 * then becomes the theme's secondary text color, or the accent if there is no theme. The
	 * accent colors the transport buttons, title and times, and the tint colors the shuffle and
	 * repeat indicators.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == 0xFFFFFFFF) {
			int toolbarTheme = ThemeUtils.
	    			getResourceAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.
	            		getTextColor(ThemeUtils.
	            		getThemeAttributes(this, toolbarTheme));
	            accentColor = textColor;
			}
		} else {
		    accentColor = textColor;
		}
		// Example: onCreate passes 0xFFFFFFFF and the theme has no toolbar_theme attribute, so
		// both colors stay at the initial 0xDFFFFFFF.
		tintColor = accentColor;

		int toolbarTheme = ThemeUtils.
    			getResourceAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColor = ThemeUtils.
            		getSecondaryTextColor(ThemeUtils.
                    getThemeAttributes(this, toolbarTheme), accentColor);
        }
		
        ImageView playImg = findViewById(R.id.play);
        if (playImg != null) {
            playImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImg = findViewById(R.id.pause);
        if (pauseImg != null) {
            pauseImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
        	titleView.setTextColor(accentColor);
        }
        
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
        	currentTimeText.setTextColor(accentColor);
        }

        ImageView prevImg = findViewById(R.id.prev);
        if (prevImg != null) {
            prevImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImg = findViewById(R.id.next);
        if (nextImg != null) {
            nextImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImg = findViewById(R.id.indicator_shuffle);
        if (shuffleImg != null) {
            shuffleImg.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImg = findViewById(R.id.indicator_repeat);
        if (repeatImg != null) {
            repeatImg.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
	}
	
	/**
	 * 
	 * @param itemIndex
	 * @param type
	 */
	private void setAsSound(int itemIndex, int type) {
		// Checks run in a fixed order, each failure showing its own toast: external storage
		// mounted, a playlist present, a valid index with an item, not a live stream, and a
		// phone-capable device when the type is ringtone. On success SetRingtoneService gets the
		// item, the playlist folder and the type, and reports back with RINGTONE_SET or ERROR
		// broadcasts.
		Intent intent;
		
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				
				if (audioItem != null) {
                    // A stream has no file that could be copied in as a device sound, so it is
                    // rejected before the service is started.
                    if (audioItem.playerType.isStream()) {
                		Toast.makeText(this, 
                			getString(R.string.unable_to_set_live_stream, 
                			getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                		return;
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                			Toast.LENGTH_LONG).show();
                		return;
                	}
				    intent = new Intent(this, SetRingtoneService.class);
				    intent.putExtra("com.mivorio.dev452380.app456450.SetRingtoneService.AUDIO_ITEM", audioItem);
				    intent.putExtra("com.mivorio.dev452380.app456450.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				    intent.putExtra("com.mivorio.dev452380.app456450.SetRingtoneService.RINGTONE_TYPE", type);
				    startService(intent);
				} else {
				    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, 
				getString(R.string.unable_to_set_no_external_storage, 
				getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Blinks the text view which shows the current time.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Does nothing until the time label has been looked up; showCurrentTimeView stops the
			// blinker and leaves the label visible.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});
	
	/**
	 * A runnable that updates the playing progress and enqueues
	 * another copy of itself until done.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Stops quietly when the service or the seek bar is gone, for example after onStop has
			// dropped the seek bar, which ends the loop.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Posting again only while playing lets the loop end by itself on pause or
					// stop; a later updateSeekBar or Playing broadcast starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder gives a reference whose get() may return null, which is why the later
			// steps check audioService again.
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			serviceBound = true;
			// The seek bar is refreshed first, so controls and title show the service's state
			// before the playlists are matched.
			updateSeekBar();
			
			// Blink the current time while the playback is paused.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			} 
			
			// Without an activity playlist yet, nothing is handed over here;
			// PlaylistManagerReceiver syncs the service once the load or expand broadcast arrives.
			if (playlist != null && audioService != null) {
				Playlist other = audioService.getPlaylist();
				
				if (other == null || other.size() == 0) {
					// Send the playlist to the service.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
	                audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(other)) {
					// Adopt the service's playlist when it matches ours.
					playlist = other;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
		            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		            if (adapter != null) {
		                adapter.setPlaylist(other);
		            }
				}

				// A pending auto-play waits for both playlist and service; whichever arrives last,
				// this callback or refreshList, starts the track, and autoPlayTrack takes
				// precedence over pendingExpand.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingExpand = false;
				} else if (pendingExpand) {
					playTrack(0);
					pendingExpand = false;					
				}
			}
			
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// On connection it picks the current cache file, merges in the older cache file and
			// deletes it, then starts a CacheSyncTask that holds a back reference to this
			// activity; onStop cancels that task.
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheBound = true;
            audioCacheService.selectCache(FILENAME_AUDIO_CACHE);
            audioCacheService.mergeAndDelete(FILENAME_AUDIOVIDEO_CACHE);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audio = Audio59724.this;
            cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			serviceCallback = null;
		}
	};

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Hands the given playlist to the service, keeping the service's
	 * current track selected when it is part of the playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();

			if (current != null) {
				// Runs whenever the service already holds a playlist; with none, the new playlist
				// is handed over directly below.
				Playlist.checkState();

				// When the service holds the same playlist under another object, this finds where
				// its playing track now sits in the new playlist. The service's own index is kept
				// if its item still matches the current item; otherwise the item is searched for,
				// then its uri, and -1 means not found. Example: the track at index 3 sits at
				// index 4 after a reload, so index 4 becomes current.
				if (!current.isEqualTo(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						// The service is playing a different playlist, so it is left untouched and
						// keeps it.
						return;
					}
					int index = current.getCurrentIndex();

					if (index == -1 || !AudioItem.areSameTrack(current.getItem(index), audioService.getCurrentItem())) {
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

					// A -1 or out-of-range index leaves the new playlist's own current index as it
					// is.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the playback state means saveListPosition later records the service's
				// state along with the current track.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private boolean isCacheFilePresent(String fileName) {
		// Needs a bound cache service and a non-empty file name; the check is only whether a file
		// exists at the path the service reports.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	private void restoreListPosition() {
        // getPreferences is scoped to this activity class, so the saved row index is separate from
        // the mode preferences; when nothing has been saved it scrolls to row 0.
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
		    // Takes the first fully visible row, with RecyclerView.NO_POSITION (nothing fully
		    // visible) stored as 0, together with the playlist's playback state and current track;
		    // commit writes all of it before returning.
		    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		    listIndex = listIndex != RecyclerView.NO_POSITION ? listIndex : 0;
	        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	        
	        if (prefs != null) {
	            SharedPreferences.Editor editor = prefs.edit();
	            
	            if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
					    AudioService.PlaybackState state = playlist.playerState;
					    int currentTrack = playlist.getCurrentIndex();
					    editor.putString("playerState", state.name());
					    editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
	            }
	        }
		}
	}

	private SharedPreferences getModePreferences() {
        // A named preferences file that holds the shuffle and repeat modes, separate from the
        // per-activity file used for the scroll position.
        return getSharedPreferences("com.mivorio.dev452380.app456450.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private void showCurrentTimeView() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
	}

	@Override
	public void onItemClick(int position) {
    	// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    	if (position < 0)
    		return;

		playTrack(position);
		analyticsEventName();
        getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            
            if (audioItem != null) {
        		menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
        		menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
    		// The ringtone entry is offered only on devices that isPhoneCapable accepts, matching
    		// the check setAsSound makes again later.
    		if (ringtoneEnabled && isPhoneCapable()) {
        		menu.add(MENU_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        	}
        	if (notificationEnabled) {
        		menu.add(MENU_SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        	}
        	if (alarmEnabled) {
        		menu.add(MENU_SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        	}
        	if (shareEnabled) {
        		menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        	}
		}
	}

	private void setCurrentTimeText(String text) {
		// The view is looked up lazily and kept; if the layout lacks it, the call does nothing.
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is stored even when the view is missing, because it is saved across
		// recreation and compared with "no track" to decide when titles may be replaced or
		// cleared.
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * SEQUENTIAL shows the plain shuffle icon in tintColor; SHUFFLE keeps the current drawable and
	 * takes accentColor, so the mode shows by color alone.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageView img = findViewById(R.id.indicator_shuffle);
		
		if (img != null) {
			int color;
			
			switch (mode) {
				case SEQUENTIAL:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
					
				case SHUFFLE:
					color = accentColor;
					break;
					
				default:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, shuffling each
	 * when the mode is SHUFFLE. It then updates the indicator, stores the mode name under
	 * "PLAYLIST_MODE" and shows the toast if text was given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			
		    if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
		    }
		}
		
		Playlist other = audioService != null?
			audioService.getPlaylist() : null;
		
    	if (other != null) {
    		other.shuffleMode = mode;
    		
            // The service's playlist is shuffled again only when there is no activity playlist or
            // sharesOrderWith reports that the two do not share an order, so a shared ordering is
            // not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null? !other.sharesOrderWith(playlist) : true)) {
                other.shuffle();
            }
    	}
    	
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getModePreferences();
		
		if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
            }
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getModePreferences();
        // valueOf throws IllegalArgumentException for a stored name that matches no constant; with
        // nothing stored the default is SEQUENTIAL.
        return prefs != null? Playlist.ShuffleMode.valueOf(
        	prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * The stored preference wins; the playlist, then the service, then SEQUENTIAL are used only
	 * when loadShuffleMode returns null, that is when no preferences object is available.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		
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
	 * OFF shows the plain repeat icon in tintColor, ONE_TRACK the repeat-one icon in accentColor,
	 * and ALL_TRACKS the plain icon in accentColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView img = findViewById(R.id.indicator_repeat);
		
		if (img != null) {
			int color;
			
			switch (mode) {
				case OFF:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
					
				case ONE_TRACK:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
					
				case ALL_TRACKS:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			        img.setColorFilter(
			        	ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
					color = accentColor;
					break;
					
				default:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}	
	}

	/**
	 * Updates the service first, then the activity's playlist, the indicator and the stored
	 * "REPEAT_MODE" name; it works without a service or playlist, so the choice is remembered for
	 * later.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getModePreferences();
		
		if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
            }
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getModePreferences();
        // Same pattern as loadShuffleMode, with OFF as the default and the same exception for
        // names it does not know.
        return prefs != null? Playlist.RepeatMode.valueOf(
        	prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		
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
	 * Hands the playlist to the manager through its static setter and then asks it to save under
	 * the playlist file name; the PLAYLIST_SAVED reply needs no handling.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev452380.app456450.Audio59724.PlaylistManager.action.SAVE");
		intent.setClass(this, Audio59724_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
    	Audio59724_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean isNewHtml(String html) {
		// True for any non-null string that differs from lastBadHtml; while lastBadHtml is null,
		// every non-null uri counts as new.
		return html != null && !html.equals(lastBadHtml);
	}

    /**
     * Saved and restored under "LastBad7Html" across recreation.
     */
    volatile String lastBadHtml;
    /**
     * The track-info fields let the dialog survive recreation. trackInfoItem is non-null while a
     * lookup is in flight, trackInfoTask is that lookup and is cancelled when the progress dialog
     * is cancelled or the activity is destroyed, and the text fields and scroll offset are what
     * onPrepareDialog shows.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	MetadataTask trackInfoTask;

	/**
	 * One Toast is reused and only its text changes, so quick repeated mode toggles replace the
	 * message instead of queuing several.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Called from the stream metadata callback. Task and item are cleared at once, and the dialog
	 * work is posted to the main-thread handler. With metadata, the title becomes the item title,
	 * a blank line and the current song title, if there is one, and the server lines list status,
	 * listeners, peak, max and bitrate. Artist, album and year are blanked because streams have
	 * none here.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {	
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcastInfo;
					// This compares by reference, so only the very instance returned by
					// TrackMetadata.empty() selects the plain-title branch; other metadata objects
					// go through the full formatting.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = metadata.getSongTitle().length() > 0? (audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()) : audioItem.title;

						// Any non-zero streamStatus reads as online.
						String serverStatus = metadata.streamStatus != 0?
								getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						// Example: status online, 5 current and 3 unique listeners, peak 9, max
						// 100 and bitrate 128 give five lines, one per string resource, separated
						// by the platform line separator.
						shoutcastInfo = serverStatus + lineSeparator +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						shoutcastInfo = "";
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String permissions[], int[] grantResults) {
	    // The item index comes from pendingItemIndex because the system returns only the request
	    // code. An empty grantResults array, which the platform gives for an interrupted request,
	    // counts as a denial.
	    switch (requestCode) {
	        case REQUEST_CODE_SET_AS_RINGTONE:
	    		if (grantResults.length > 0
    	    	    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    	    	setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
	    		}
	    		break;
	        case REQUEST_CODE_SET_AS_NOTIFICATION_SOUND:
	    		if (grantResults.length > 0
    	    	    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    	    	setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
	    		}
	    		break;
	        case REQUEST_CODE_SET_AS_ALARM_SOUND:
	    		if (grantResults.length > 0
    	    	    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    	    	setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
	    		}
	    		break;
	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	
		// The pending pair is cleared for every request code, including ones passed on to the
		// superclass.
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio59724_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
        // Asks the shared static helper, passing this activity and the "material" key.
        return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
        return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
        return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		// Called by the base class to set the main layout, which must contain the ids the rest of
		// this class looks up.
		setContentView(R.layout.audio_main);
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
	 * Handles the playlist manager's replies. LOADED and EXPANDED both take the manager's current
	 * playlist, apply the stored repeat and shuffle modes, sync it to the service, refresh the
	 * list and indicators, and hand it to the service again when compatible. LOADED also saves it
	 * again, refreshes the seek bar and restarts the pause blink; NOT_LOADED falls back to
	 * expansion; ERROR stops progress only for an expand failure.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        if ("com.mivorio.dev452380.app456450.Audio59724.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced below, so it compares the
				// service's playlist with the previous playlist; a service holding no playlist
				// counts as compatible.
				boolean audioTypeCompatible = audioService != null && (audioService.getPlaylist() == null ||
	    				audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio59724_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicators();
					// Saving right after a load writes the file back with the modes just applied.
					savePlaylist();
					if (audioTypeCompatible) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
	
		        	if (audioService != null && isPlayingCurrentPlaylist()
		        			&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
		        		startBlinking();
		        	}
				}
	        } else if ("com.mivorio.dev452380.app456450.Audio59724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	// A missing or too-old saved playlist leads to building it again from the
	        	// resources.
	        	expandPlaylist();
	        } else if ("com.mivorio.dev452380.app456450.Audio59724.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean audioTypeCompatible = audioService != null && (audioService.getPlaylist() == null ||
	    				audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio59724_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicators();
					if (audioTypeCompatible) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The progress indicator stops even when the manager had no playlist to give.
				stopProgressUpdates();
	        } else if ("com.mivorio.dev452380.app456450.Audio59724.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        } else if ("com.mivorio.dev452380.app456450.Audio59724.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	String statusEncoded = intent.getStringExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.STATUS");

	        	if (statusEncoded != null) {
		        	// valueOf throws IllegalArgumentException for a status name it does not know;
		        	// only ERROR_EXPANDING ends the progress indicator.
		        	PlaylistStatus status = PlaylistStatus.valueOf(statusEncoded);
	        		
	        		switch (status) {
	        		case ERROR_EXPANDING:
	        			stopProgressUpdates();
	        			break;
	        		default:
	        			break;
	        		}
	        	}
	        }
	    }
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing to update.
		}
	}

	/**
	 * Reacts only while the service holds this activity's playlist, so broadcasts about another
	 * playlist leave this screen alone. STATE_CHANGED updates buttons, title, time label and
	 * blinking and then redraws the rows, POSITION_CHANGED moves the thumb,
	 * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev452380.app456450.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.STATE");
				intent.getIntExtra("com.mivorio.dev452380.app456450.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the pause button and a reset 0:00 position right away,
					// before the track is loaded and its duration is known.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showCurrentTimeView();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						showCurrentTimeView();
						// After a stop the title is blanked unless it already reads "no track".
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// Going through updateSeekBar sets the duration and restarts the
						// one-second polling.
						updateSeekBar();
						updatePlayPauseButtons(true);
						showCurrentTimeView();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// Rows are redrawn after every state change, so per-row playing or paused markers
				// follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.mivorio.dev452380.app456450.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The service reports the new position in the extra, and 0 is used if it is
					// missing.
					int position = intent.getIntExtra("com.mivorio.dev452380.app456450.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
				return;
			}

			if ("com.mivorio.dev452380.app456450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.NOW_PLAYING_TEXT");

				// Empty text becomes "no track". Non-empty text is blanked when the service is
				// already stopped and the title shows something other than "no track", so a
				// stopped player does not bring back a stale title.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}

			// The combined condition is true only for the ERROR action; TRACK_CHANGED and any
			// other action end here without a change.
			if (!"com.mivorio.dev452380.app456450.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev452380.app456450.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		Intent intent;

		if (v == null)
			return;
		
		switch (v.getId()) {
		case R.id.play:
			// Play hands this playlist to the service and starts at its current index, or at 0
			// without a playlist; without a bound service the tap does nothing.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				
				int trackIndex = playlist != null? playlist.getCurrentIndex() : 0;
				
				intent.putExtra("com.mivorio.dev452380.app456450.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYER_TYPE", 0);
				startService(intent);
				analyticsEventName();
				getActivityTitleForAnalytics();
            }
			break;

		case R.id.pause:
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
            }
			break;

		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
            }
			break;

		case R.id.prev:
			// When the service holds this playlist it moves tracks itself; otherwise only the
			// selection in the local playlist moves and the rows are redrawn, with nothing played.
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.next:
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceType.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.indicator_shuffle:
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, using the stored mode as the
			// starting point.
			Playlist.ShuffleMode mode = getShuffleMode();
			
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;

		case R.id.indicator_repeat:
			Playlist.RepeatMode repeat = getRepeatMode();
			
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// for each step.
			switch (repeat) {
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
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        	// 50 is the request code used by requestSettingsPermission. If settings can now be
        	// written and a sound request is pending, the flow moves on to the storage-permission
        	// step, which stores the pair again; otherwise the pair is dropped. The superclass
        	// still gets every result.
        	case 50:
        		boolean granted = canWriteSettings();
        		
        		if (granted) {
        			if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
        				this.requestSoundPermission(this.pendingRequestCode, this.pendingItemIndex);
        			}
        	    } else {
        			this.pendingRequestCode = -1;
        			this.pendingItemIndex = -1;
        	    }
        		break;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateContextMenu; an id of -1 belongs to some
		// other menu and goes to the superclass.
		int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // Track info only stores the item and opens the progress dialog; onPrepareDialog for that
        // dialog starts the actual lookup.
        if (groupId == MENU_TRACK_INFO) {
        	if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                	trackInfoItem = audioItem; // hold on to this for the info task
					showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
        	return true;
        }

        Intent intent;
        
        switch (groupId) {
			case MENU_SET_AS_RINGTONE:
                if (ringtoneEnabled) {
                    // Setting a sound needs two grants in turn: write-settings first, through the
                    // system screen when missing, then external-storage permission.
                    if (canWriteSettings()) {
            			requestSoundPermission(REQUEST_CODE_SET_AS_RINGTONE, position);
                    } else {
                    	requestSettingsPermission(REQUEST_CODE_SET_AS_RINGTONE, position);
                    }
                }
                break;

			case MENU_SET_AS_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
            			requestSoundPermission(REQUEST_CODE_SET_AS_NOTIFICATION_SOUND, position);
                    } else {
                    	requestSettingsPermission(REQUEST_CODE_SET_AS_NOTIFICATION_SOUND, position);
                    }
                }
                break;

			case MENU_SET_AS_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
            			requestSoundPermission(REQUEST_CODE_SET_AS_ALARM_SOUND, position);
                    } else {
                    	requestSettingsPermission(REQUEST_CODE_SET_AS_ALARM_SOUND, position);
                    }
                }
				break;

			case MENU_SHARE:
				if (shareEnabled) {
					intent = null;
					
					if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        
                        if (audioItem != null) {
							// Uses describeItem for the shared text and falls back to the app-name
							// line if the text comes back empty.
							String text = describeItem(audioItem);

							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
							}

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
				break;

            // Queues a download that starts playback when it finishes: a play intent for this
            // track and playlist, carrying the manager's action prefix and a pending intent that
            // reloads the saved playlist, is wrapped in a PendingIntent. The bound cache service
            // or, without one, a DOWNLOAD intent to the cache service receives it.
            case MENU_DOWNLOAD_AND_PLAY:
            	if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.playerType.isStream()) {
                    	// Each PendingIntent gets its own request code from RequestCodeGenerator.
                    	// PendingIntents with equal request codes and equal intents, ignoring
                    	// extras, would be the same one and keep the first track's extras.
                    	int requestCode = RequestCodeGenerator.next();
                    	Playlist currentPlaylist = playlist;
                    	String title = audioItem.title;
                    	intent = new Intent("com.mivorio.dev452380.app456450.audio.action.PLAY", null, this, AudioService.class);
                    	intent.putExtra("com.mivorio.dev452380.app456450.extra.TRACK_INDEX", position);
                    	intent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYER_TYPE", 0);

                    	if (currentPlaylist != null) {
                    		intent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                    	}

                    	intent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYLIST_MANAGER_PREFIX",
                    			Audio59724_PlaylistManager.getActionPrefix());

                    	if (title != null && !title.isEmpty()) {
                    		intent.putExtra("com.mivorio.dev452380.app456450.extra.TITLE", title);
                    	}

                    	Intent playlistLoadIntent = Audio59724_PlaylistManager.createLoadIntent(this, FILENAME_PLAYLIST);
                    	intent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYLIST_LOAD_INTENT",
                    			PendingIntent.getService(this, RequestCodeGenerator.next(), playlistLoadIntent, 0));
                    	// Flags 0 keep the platform defaults for the PendingIntent.
                    	PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                    	if (pendingIntent != null) {
                    		if (audioCacheService != null) {
                    			audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                    		} else {
                    			Intent downloadIntent = new Intent("com.mivorio.dev452380.app456450.AudioCache.action.DOWNLOAD",
                    					null, getApplicationContext(), AudioCacheService.class);
                    			downloadIntent.putExtra("com.mivorio.dev452380.app456450.extra.FROM_URI", audioItem.uri);
                    			downloadIntent.putExtra("com.mivorio.dev452380.app456450.extra.AUTOPLAY", true);
                    			downloadIntent.putExtra("com.mivorio.dev452380.app456450.extra.AUTOPLAY_INTENT", pendingIntent);
                    			startService(downloadIntent);
                    		}
                    		analyticsEventName();
                    		getActivityTitleForAnalytics();
                    	} else {
                    		Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    	}
                    }
                }
                break;

            case MENU_DOWNLOAD:
            	if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.playerType.isStream()) {
		                // Without a bound cache service the download is asked for with a plain
		                // intent and AUTOPLAY false, so no playback follows.
		                if (audioCacheService == null) {
		                	intent = new Intent("com.mivorio.dev452380.app456450.AudioCache.action.DOWNLOAD", 
		                		null, getApplicationContext(), AudioCacheService.class);
		                	intent.putExtra("com.mivorio.dev452380.app456450.extra.FROM_URI", audioItem.uri);
		                	intent.putExtra("com.mivorio.dev452380.app456450.extra.AUTOPLAY", false);
		                	startService(intent);
		                } else {
		                    audioCacheService.download(audioItem.uri);
		                }
                    }
                }
                break;

            case MENU_PREDOWNLOAD:
            	// Needs a bound cache service; it cancels the download for the row's uri.
            	if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                    	audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case MENU_PLAY:
            case MENU_PLAY_NEW:
    			playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
    			break;

            case MENU_PAUSE:
            	// Pause and stop act only when the row is the current track of the playlist the
            	// service holds, so a menu on another row does nothing.
            	if (audioService != null && playlist != null
            			&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_STOP:
            	if (audioService != null && playlist != null
            			&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_RESET_POSITION:
            	if (audioService != null && playlist != null) {
                    boolean updateList = false;

            		// For the playing track the service seeks to 0 as well; in both branches the
            		// cache service stores a progress of 0 for the row's uri, and the rows are
            		// redrawn only when something was reset.
            		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    	audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
			        	audioService.seekTo(0);

			        	if (audioCacheService != null) {
			        		audioCacheService.updateProgress(playlist.getItemUri(position), 0);
			        	}
            			updateList = true;
		            } else if (audioCacheService != null) {
            			audioCacheService.updateProgress(playlist.getItemUri(position), 0);
            			updateList = true;
		            }
                    
                    if (updateList) {
                    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    	if (adapter != null) {
                    		adapter.notifyDataSetChanged();
                    	}
                    }
                }
                break;

            case MENU_DELETE_DOWNLOAD:
            	if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
		                // Deletes the cached copy through the bound service, or by a DELETE intent
		                // when the service is not bound.
		                if (audioCacheService == null) {
		                	intent = new Intent("com.mivorio.dev452380.app456450.AudioCache.action.DELETE", 
		                		null, getApplicationContext(), AudioCacheService.class);
		                	intent.putExtra("com.mivorio.dev452380.app456450.extra.FROM_URI", audioItem.uri);
		                	startService(intent);
		                } else {
		                    audioCacheService.deleteCache(audioItem.uri);
		                }
                    }
                }
                break;

            default:
            	return super.onContextItemSelected(item);
        }
		
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Every receiver registered in onStart uses this local broadcast manager, so only
        // broadcasts sent inside this app reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio59724_activity_title);
		ViewStub stub = findViewById(R.id.music_controls);

		if (stub != null) {
			// The music controls are inflated into the stub; with View.NO_ID as the inflated id,
			// the inflated view keeps its own id.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
            View stubElement = stub.inflate();

            if (stubElement == null) {
				stub.setVisibility(View.GONE);
            }
        }
		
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

		// The list must exist before any later step calls refreshList, which attaches the adapter.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks an app name resource that has not been looked up yet.
		if (appNameResId == -1) {
			appNameResId = AppNameResolver.getAppNameResId(this);
		}

		boolean showingOrGettingTrackInfo;

        if (savedInstanceState != null) {
        	// showingOrGettingTrackInfo becomes true when the dialog was open or a lookup was in
        	// flight, marked by a saved trackInfoItem; the shorter playlist max age below depends
        	// on it.
        	showingOrGettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingOrGettingTrackInfo;
		    lastBadHtml = savedInstanceState.getString("LastBad7Html");
		    trackInfoItem = savedInstanceState.
		    	getParcelable("GettingTrackInfo");
		    if (trackInfoItem != null)
		    	showingOrGettingTrackInfo = true;
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	
        	// Restoring the title before any service connection keeps the last status visible
        	// across rotation.
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}
        	
        	progressWhenReady = savedInstanceState.
        		getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.
        		getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.
        		getBoolean("PlaylistIsExpandable");
        } else {
        	showingOrGettingTrackInfo = false;
        }

        Intent intent = getIntent();

		if (intent != null) {
			// A track to auto-play can come from the launching intent; refreshList or
			// onServiceConnected starts it once both the playlist and the service are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingExpand = false;
		
		// While the manager is idle, expandable playlists are loaded through it and others are
		// built straight from the resource arrays. While it is busy the reply will come as a
		// broadcast, so only expandability is worked out on a fresh start and the progress
		// indicator is shown if an expansion is running.
		if (!Audio59724_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio59724_track_types, R.array.Audio59724_track_files);
		
        	if (playlistExpandable) {
        		needRefreshAction = true;
        		long playlistMaxAge;
        
        		// Example: a normal launch uses 86,400,000 ms; a recreation with the track-info
        		// dialog showing or loading uses 0.
        		if (!showingTrackInfo && !showingOrGettingTrackInfo) {
        			playlistMaxAge = FIRST_PLAYLIST_MAX_AGE_MILLISECS;
        		} else {
        			playlistMaxAge = LATER_PLAYLIST_MAX_AGE_MILLISECS;
        		}
        
        		loadPlaylist(playlistMaxAge);
        	} else {
        		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        		expander.storagePath = "Audio59724/playlist_7";
        		expander = expander.fromResources(this, R.array.Audio59724_track_files,
        			R.array.Audio59724_track_titles, R.array.Audio59724_track_descriptions,
        			R.array.Audio59724_track_types);
        		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;

        		expander.shuffleMode = getShuffleMode();
        		expander.repeatMode = getRepeatMode();
        		expander.playlistId = getClass().getName();
        		playlist = expander.build();
        		refreshList();
        	}
        } else {
        	if (savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(this, R.array.Audio59724_track_types,
        			R.array.Audio59724_track_files);
        		needRefreshAction = playlistExpandable;
        	}
        	
        	if (Audio59724_PlaylistManager.isExpanding(this)) {
        		startProgressUpdates();
        	}
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }
        
		// Opaque white means no toolbar color is known yet; onToolbarSwatchReady calls
		// applyToolbarColors again with real colors.
		applyToolbarColors(0xFFFFFFFF);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Managed dialogs are created once per id and reused, so the inflated view is kept
			// here and filled afresh by onPrepareDialog on each showDialog.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,	new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Both closing paths clear the flag, so the dialog is not counted as
						// showing when state is saved later.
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
			
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog pDialog = new ProgressDialog(this);
			dialog = pDialog;
			pDialog.setMessage(getString(R.string.getting_track_info));
			pDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops a running lookup and removes the dialog, so the
			// next request creates a new one and onPrepareDialog starts a fresh lookup.
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                	if (trackInfoTask != null) {
                		trackInfoTask.cancel(true);
                		trackInfoTask = null;
                		trackInfoItem = null;
                		removeDialog(DIALOG_GETTING_TRACK_INFO);
                	}
                }
            });
			break;
			
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareInActionBar the share item always sits in the action bar with the share icon;
        // otherwise it is removed from the menu.
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
		        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	            if (shareItem != null) {
	                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                shareItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
			}
        } else {
            menu.removeItem(R.id.share);
        }

		// The refresh item is kept only for expandable playlists; keeping its reference lets
		// startProgressUpdates expand its action view, and a deferred progress request is applied
		// now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startProgressUpdates();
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
        // The content ad is loaded again into the same container used in onCreate.
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A running lookup is cancelled and the service reference dropped, so callbacks that fire
		// later find no task or service.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        
        switch (item.getItemId()) {
        	case R.id.share:
                String description = "";
                
                // Share text prefers the service's loaded track: its now-playing text unless empty
                // or "no track", plus the uri when the item is shareable. Without a loaded track
                // it describes the playlist's current item. An empty result falls back to the
                // app-name line.
                if (audioService != null && audioService.isTrackLoaded()) {
	                String trackTitle = audioService.getNowPlayingText();
	                
	            	if (trackTitle != null && trackTitle.length() > 0 &&
	            			!trackTitle.equals(getString(R.string.no_track))) {
	                	description = getString(R.string.listening_to, trackTitle);
	                }
	            	AudioItem audioItem = audioService.getCurrentItem();

	            	if (audioItem != null && audioItem.isShareable()) {
	                	if (description.length() > 0) {
	                		description += " ";
		                }
	                	description += audioItem.uri;
	                }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeItem(playlist.getCurrentItem());
                }
                
        		if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
                }
                
        		intent = new Intent(Intent.ACTION_SEND);
        		intent.setType("text/plain");
            	intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                break;

        	case R.id.refresh:
				// The scroll position is saved before expanding, so refreshList can restore it
				// once the new playlist arrives.
				saveListPosition();
				expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
				break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // handled stays false, so after the mode is set the superclass still gets the
                // selection.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
            	// Repeat entries need a playlist; without one the selection goes to the superclass
            	// and nothing is changed.
            	if (playlist != null) {
	            	setRepeatMode(Playlist.RepeatMode.OFF, null);
            	} else {
            		handled = false;
            	}
                break;

            case R.id.repeat_mode_single:
            	if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            	} else {
            		handled = false;
            	}

                break;

            case R.id.repeat_mode_all:
            	if (playlist != null) {
	            	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            	} else {
            		handled = false;
            	}
                break;
                
            case R.id.stop:
            	if (audioService != null) {
				    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
            	break;
                
            case R.id.goto_current_track:
                // This entry always shows the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track,	Toast.LENGTH_LONG).show();
            	break;
            	
            default:
            	handled = false;
        }
        
        if (!handled) {
        	handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll row, playback state and current track every time the activity leaves
		// the foreground.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Nothing is filled when the dialog is not flagged as showing or its view was
				// never inflated.
				if (!showingTrackInfo || trackInfoView == null)
					break;

				TextView textView = trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {
					// An empty or missing title shows the "no title" placeholder instead of a
					// blank line.
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				boolean haveArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);

				if (haveArtist) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

				boolean haveAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);

				if (haveAlbum) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

				boolean haveYear = trackInfoYear != null && trackInfoYear.length() > 0;
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);

				if (haveYear) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

				boolean haveShoutcastInfo = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

				if (haveShoutcastInfo) {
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

				final boolean haveDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);

				if (haveDescription) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
					    textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

						// Restore the saved scroll position after layout.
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
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
				break;

			case DIALOG_GETTING_TRACK_INFO:
		        // Copied into a final local because the callbacks below clear the field while
		        // still needing the item.
		        final AudioItem item = trackInfoItem;

                if (item != null) {
                	if (item.playerType.isStream()) {
                        // A stream gets a network lookup only when isNewHtml accepts its uri;
                        // otherwise the dialog is shown at once with empty metadata.
                        boolean changed = isNewHtml(item.uri);
                        
                        if (changed) {
        		        	trackInfoItem = item; // hold on to this for the info task
                            MetadataTask.Listener metadataCallbacks = new MetadataTask.Listener() {
                            	@Override
					            public void onMetadataLoaded(TrackMetadata metadata) {
                            		showTrackInfo(item, metadata);
					            }
                            };
                            StreamMetadataTask streamTask = new StreamMetadataTask(metadataCallbacks);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                        	showTrackInfo(item, TrackMetadata.empty());
                        }
                	} else {
        		        trackInfoItem = item; // hold on to this for the info task
                		TrackInfoListener callbacks = new TrackInfoListener() {
                			@Override
                			public void onTrackInfoLoaded(final TrackInfo metadata) {
		                		// Task and item are cleared on the callback's own thread; the
		                		// dialog changes are posted to the main-thread handler.
		                		trackInfoTask = null;
		                		trackInfoItem = null;
		        				
		        				if (handler != null) {	
		        					handler.post(new Runnable() {
		        						@Override
		        						public void run() {
		        							removeDialog(DIALOG_GETTING_TRACK_INFO);
		                					// Without metadata the item's own title is used and
		                					// artist, album and year are left empty.
		                					trackInfoTitle = metadata != null? metadata.title : item.title;
		                					trackInfoArtist = metadata != null? metadata.artist : "";
		                					trackInfoAlbum = metadata != null? metadata.album : "";
		                					trackInfoYear = metadata != null? metadata.year : "";
		                					trackInfoShoutcast = "";
		                					trackInfoDescription = item.description;
		        		                	trackInfoScrollY = 0;
		        							showingTrackInfo = true;
		        							showDialog(DIALOG_TRACK_INFO);
		        						}
		        					});
		        				}
                			}
                		};
            			
                		if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callbacks);
                            trackInfoTask = assetTask;

                			try {
	            				String file = item.uri;
            					// Turning the device restarts the lookup before the playlist is loaded again.
            					String folder = playlist != null ? playlist.folder : "Audio59724/playlist_7";
	            				// Example: folder "Audio59724/playlist_7" and file "a.mp3" give
	            				// "Audio59724/playlist_7/a.mp3"; an empty or null folder leaves
	            				// just "a.mp3".
	            				String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								// Opening the asset failed; show the basic track info instead.
					        	e.printStackTrace();
	        					trackInfoTask = null;
	        					trackInfoItem = null;
	        					
	        					if (handler != null) {
	        						handler.post(new Runnable() {
	        							@Override
										public void run() {
	                						removeDialog(DIALOG_GETTING_TRACK_INFO);									
	                						trackInfoArtist = "";
	                						trackInfoTitle = item.title;
	                						trackInfoAlbum = "";
	                						trackInfoYear = "";
	                						trackInfoShoutcast = "";
	                						trackInfoDescription = item.description;
	        				                trackInfoScrollY = 0;
	                						showingTrackInfo = true;
	                						showDialog(DIALOG_TRACK_INFO);
	        							}
	        						});
	        					}
							}
                		} else {
                            UriMetadataTask httpTask = new UriMetadataTask(callbacks);
                            trackInfoTask = httpTask;
                            // Non-asset items are looked up by their uri.
                            httpTask.execute(new String[]{item.uri});
                		}
                	}
                } else {
					// No item means nothing to look up, so the progress dialog is removed and a
					// toast says no details are available.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);									
								Toast.makeText(Audio59724.this, R.string.track_no_details_available, Toast.LENGTH_LONG).show();
							}
						});
					}
                }
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
        	SubMenu shuffleMenu = shuffleItem.getSubMenu();

        	if (shuffleMenu != null) {
        		int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?
        			R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        		MenuItem item = shuffleMenu.findItem(itemId);

        		if (item != null) {
                    item.setChecked(true);
        		}
        	}
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
        	SubMenu repeatMenu = repeatItem.getSubMenu();

        	if (repeatMenu != null) {
        		Playlist.RepeatMode mode = getRepeatMode();
        		int itemId = R.id.repeat_mode_off;

        		switch (mode) {
	        		case ALL_TRACKS:
	        			itemId = R.id.repeat_mode_all;
	        			break;

	        	    case ONE_TRACK:
	        	    	itemId = R.id.repeat_mode_single;
	        	    	break;

	        	    default:
	        	    	break;
        		}

        		MenuItem item = repeatMenu.findItem(itemId);

        		if (item != null) {
                    item.setChecked(true);
        		}
        	}
        }
        
        return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// On return to the activity, an expandable playlist is refreshed from the manager's last
		// status: EXPANDED expands again, SAVED loads the file with the 24-hour max age, and any
		// other status changes nothing.
		if (playlistExpandable) {
	        AdHelper.onActivityRestart();
			PlaylistStatus status = Audio59724_PlaylistManager.readStatus(this);
			
	        if (status == PlaylistStatus.EXPANDED) {
	        	expandPlaylist();
	        } else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(FIRST_PLAYLIST_MAX_AGE_MILLISECS);
	        }
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that an instance is being kept for a configuration change; onPause resets the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        // The item is saved only while a lookup is running, and onCreate reads its presence as
        // "the lookup was in flight".
        if (trackInfoItem != null)
	        outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate falls back to 0.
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
		// Binds with a START action unless a binding exists or is pending; the PLAYER_TYPE extra
		// is 0, as in every play intent built here.
		if ((!serviceBound) && (!bindPending)) {
    		bindPending = true;
			Intent intent = new Intent("com.mivorio.dev452380.app456450.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev452380.app456450.extra.PLAYER_TYPE", 0);
    		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// bindService's return value is stored, so a failed bind leaves cacheBound false and
			// the next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and clears the field, so every start registers a fresh one exactly once.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app456450.Audio59724.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("com.mivorio.dev452380.app456450.Audio59724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");            
    		filter.addAction("com.mivorio.dev452380.app456450.Audio59724.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.mivorio.dev452380.app456450.Audio59724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("com.mivorio.dev452380.app456450.Audio59724.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
		
		// Until the service connects this shows the reset state; onServiceConnected calls
		// updateSeekBar again.
		updateSeekBar();
	}
	
	@Override
	public void onStop() {
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio59724_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// The sync task reads fields of this activity, so it is cancelled before the services are
		// unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// bindPending is checked as well, so a bind whose connection has not arrived yet is still
		// undone.
		if (serviceBound || bindPending) {
			unbindService(serviceConnection);
			serviceBound = false;
            bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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

        // Dropping these views makes the next updateSeekBar look them up again and reload the
        // title.
        trackTitleView = null;
        seekBar = null;
        stopProgressUpdates();
	}

	@Override
	protected void onToolbarSwatchReady(int animationColor, int textColor) {
        // Opaque white means no swatch color; only a real color repaints the music controls
        // background, and the text colors are applied in either case.
        if (animationColor != 0xFFFFFFFF) {
            toolbarSwatchColor = animationColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(textColor);
	}

	/**
	 * Runs through the playlist on a background thread and brings cache entries in line with files
	 * on disk and with playback. audio must be set before execute. The result is a Boolean saying
	 * whether any entry changed; onPostExecute then redraws the rows unless the task was
	 * cancelled. Cancellation is checked before each item.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio59724 audio;

		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist currentPlaylist = audio.playlist;
			boolean dataChanged = false;
		
			if (currentPlaylist != null && audio.audioCacheService != null) {
	    		String uri;
	    		// predownloadsAllowed also decides whether cached files count as present, so with
	    		// caching off every downloaded entry is reset; queuedAllowed controls whether
	    		// queued entries start downloading here.
	    		boolean predownloadsAllowed = CachePolicy.isCacheEnabled();
	    		boolean queuedAllowed = CachePolicy.isAutoDownloadEnabled();
	    		
				if (audio.audioService != null) {
					boolean askOurAudioService = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
					// When the service holds another playlist, the comparison uses
					// AudioItem.empty(), so no row matches the current item.
					AudioItem currentAudioItem = askOurAudioService? audio.audioService.getCurrentItem() : AudioItem.empty();
					int i, count = audio.playlist.size();

					for (i = 0; i < count; i++) {
						if (this.isCancelled())
							break;

			            AudioItem audioItem = audio.playlist.getItem(i);

			            if (audioItem != null) {
			            	uri = audioItem.uri;
			            } else {
			            	continue;
			            }

	            		// This must be worked out before the cache checks, because the last block
	            		// sets the live state of the current item from the service.
	            		boolean isCurrentAudioItem = audioItem.isSameTrack(currentAudioItem);

	            		if (audio.audioCacheService.hasEntry(uri)) {
	            			CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);
	            			
	            			// A downloaded entry loses its downloaded flag when its file is gone,
	            			// and also whenever caching is off.
	            			if (cacheItem.downloaded) {
	                    		// Example: the flag says downloaded but the file is missing or
	                    		// caching is off, so setComplete(uri, false) clears it.
	                    		boolean cached = predownloadsAllowed && audio.isCacheFilePresent(cacheItem.fileName);
                                
                                if (!cached) { // was the permanent item deleted out of band?
                                	audio.audioCacheService.setComplete(uri, false);
                                	dataChanged = true;
                                }
	            			} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	                    		// A DOWNLOADED state is confirmed as complete when its file exists
	                    		// and otherwise reset to NONE; either way the rows need redrawing.
	                    		boolean cached = predownloadsAllowed && audio.isCacheFilePresent(cacheItem.fileName);
                                
                                if (cached) {
                                	audio.audioCacheService.setComplete(uri, true);
	                            } else {
	                            	audio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
	                            }
                    			dataChanged = true;
                            }
                    
		            		CacheItem.CacheState state = cacheItem.state;
	            			if (queuedAllowed && state == CacheItem.CacheState.QUEUED) {
	            				// Only downloadable items that are not streams leave the queue and
	            				// start downloading.
	            				if (audioItem.isDownloadable() && !audioItem.playerType.isStream()) {
	                    			audio.audioCacheService.download(audioItem.uri);
	            				}
	            			} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
		            			&& (!askOurAudioService || !isCurrentAudioItem)) {
		            			// Our audio service either stopped playing or is no longer in this playlist.
		            			audio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
		            			dataChanged = true;
	            			}
	            		}

	            		// The service's current item is written as STREAMING, PLAYING or PAUSED;
	            		// when the service is neither playing nor paused, continue leaves its
	            		// entry unchanged.
	            		if (askOurAudioService && isCurrentAudioItem) {
	            			CacheItem.CacheState state;
	            			if (audio.audioService.isPlaying()) {
		            			if (audio.audioService.isStreaming()) {
		            				state = CacheItem.CacheState.STREAMING;
		            			} else {
		            				state = CacheItem.CacheState.PLAYING;
		            			}
	            			} else if (audio.audioService.isPaused()) {
	            				state = CacheItem.CacheState.PAUSED;
	            			} else {
	            				continue;
	            			}
		            		audio.audioCacheService.setState(uri, state);
					    	dataChanged = true;
	            		}
		            }
				} else {
					// With no service bound only the file checks run, because no row can be the
					// current track.
					String uri1;
					int i, count = audio.playlist.size();
				
					for (i = 0; i < count; i++) {
						if (this.isCancelled())
							break;
	
			            AudioItem audioItem = audio.playlist.getItem(i);
	
			            if (audioItem != null) {
			            	uri1 = audioItem.uri;
			            } else {
			            	continue;
			            }
	
	            		if (audio.audioCacheService.hasEntry(uri1)) {
	            			CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri1);
	            			
	            			if (cacheItem.downloaded) {
			            		boolean cached = predownloadsAllowed && audio.isCacheFilePresent(cacheItem.fileName);
                                
                                if (!cached) { // was the permanent item deleted out of band?
                                	audio.audioCacheService.setComplete(uri1, false);
									dataChanged = true;
                                }
	            			} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
			            		boolean cached = predownloadsAllowed && audio.isCacheFilePresent(cacheItem.fileName);
                                
                                if (cached) {
	                            	audio.audioCacheService.setComplete(uri1, true);
	                            } else {
	                            	audio.audioCacheService.setState(uri1, CacheItem.CacheState.NONE);
	                            }
								dataChanged = true;
                            }
		            	}
			        }
				}
			} else if (this.audio.playlist != null) {
				AudioCacheService cs = this.audio.audioCacheService;
			}
			
			return dataChanged;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground returns a boxed boolean, so this cast holds; onPostExecute runs on
			// the main thread, where adapter calls are made.
			Boolean dataChanged = (Boolean) result;
			
			if (!this.isCancelled() && dataChanged) {
		    	if (audio.recyclerView != null) {
			        RecyclerView.Adapter adapter =
			        audio.recyclerView.getAdapter();
			        if (adapter != null) {
			            adapter.notifyDataSetChanged();
			        }
		    	}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
