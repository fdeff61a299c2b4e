/*
 * Runs a playlist screen for audio tracks. It shows the tracks in a RecyclerView, controls
 * playback through a bound AudioService, and tracks per-track download state through a bound
 * AudioCacheService. The playlist is either built at once from four resource arrays or, when
 * expandable, requested from Audio59714_PlaylistManager, whose results come back as local
 * broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver likewise turns playback
 * broadcasts into seek bar, time and title updates. onStart binds both services and registers the
 * receivers and onStop undoes that, so service calls are guarded by null checks on the bound
 * references. Shuffle and repeat modes are kept in a shared preferences file and pushed to both
 * the local playlist and the service's playlist, while a per-row context menu leads to track-info
 * dialogs, sharing, cache actions and setting a track as a system sound after the needed
 * permission steps.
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
 * The activity is its own click listener for the player buttons. It is also the item-click and
 * context-menu listener for the PlaylistAdapter that refreshPlaylistAdapter creates, so row taps
 * arrive in onItemClick and row long-presses in onCreateContextMenu.
 */
public class Audio59714 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * pendingRequestCode and pendingTrackIndex carry a sound request across the permission dialog
     * or system settings round trip. The code is 1 for ringtone, 2 for notification and 3 for
     * alarm, and the index is the playlist position; -1 in either means nothing is pending. The
     * result callbacks read these fields because the permission and settings results do not carry
     * the track.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private static boolean sEnabled = true;

    /**
     * The background color of the music controls, taken from the toolbar swatch.
     */
    private int toolbarColor;
    /**
     * The tint applied to the playback buttons and the time and title texts.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * The tint applied to the shuffle and repeat indicators.
     */
    private int accentColor = 0xdfffffff;

    /**
     * The bound audio service that does the actual playback.
     */
    private AudioService audioService;
    /**
     * True if the audioService variable contains a bound Service instance, false
     * if not bound or not yet bound.
     */
    private boolean audioServiceBound = false;
    /**
     * True if binding to audioService is in progress but has not yet completed.
     */
    private boolean bindingInProgress = false;

    /**
     * Bound in onStart and playTrack and unbound in onStop. On connect it syncs the UI, reconciles
     * which Playlist instance the activity and the service share, and consumes any pending
     * autoplay request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes out of the LocalBinder's reference holder. The null checks that
            // follow cover the case where that reference yields null, in which case only the UI
            // reset in updatePlayerUi happens.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            audioServiceBound = true;
            updatePlayerUi();
            // When the service is paused on this same playlist, the current-time text starts
            // blinking at once, so a returning user sees the paused state without waiting for a
            // STATE_CHANGED broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Three cases decide whose playlist wins. If the service holds none or an empty one,
            // it takes the activity's. If it holds the same playlist, the activity adopts the
            // service's instance so the rows show its current index and state. Any other playlist
            // in the service is left alone here.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(p)) {
                    playlist = p;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // A specific track index from the AutoPlayTrack intent extra takes priority over
                // the play-first flag. Both are cleared after use so a reconnect does not restart
                // playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators are refreshed last because getShuffleMode and getRepeatMode fall back
            // to the playlist or service only when no preferences are available, and the playlist
            // may have been swapped just above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it, so code checking audioService != null can still reach it.
            audioServiceBound = false;
        }
    };

    /**
     * audioCacheService is null until the cache connection completes. cacheBound is set from
     * bindService's return in onStart, so it can be true before the service object arrives.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private MetadataCache metadataCache;
    /**
     * On connect it selects the cache file, runs mergeAndDelete with the per-activity file name,
     * then starts a CacheSyncTask. The task therefore sees the cache as it stands after both
     * calls.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio59714_cache.dat");
            // The task reads the activity's playlist and both services from its background thread
            // through the activity field, so that field must be set before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio59714.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            metadataCache = null;
        }
    };

    /**
     * Listens for playback broadcasts registered in onStart. All of them are dropped unless the
     * service is playing this activity's playlist, which keeps another screen's playback from
     * overwriting this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev452380.app456450.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app456450.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing, so the sender must always
                // include a valid state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        // The seek bar is looked up again because onStop sets the field to null
                        // and a broadcast can arrive before updatePlayerUi runs.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is blanked only when it shows track text. If it already shows
                        // the no-track string, that string is kept rather than replaced with an
                        // empty one.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // The blink is stopped so the time text is left visible while the track plays.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // The pause state makes the current-time text blink through the
                    // BlinkController until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // While preparing, the pause button is already shown and the position is reset
                    // to 0:00, so a newly chosen track does not display the previous track's time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows because each row's look depends on the
                // playback state and current index.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev452380.app456450.broadcast.POSITION_CHANGED".equals(action)) {
                // The same integer feeds the seek bar and the formatted time, so it has to be in
                // the same unit as the duration given to seekBar.setMax in updatePlayerUi.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev452380.app456450.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev452380.app456450.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no-track string. When the service is
                // stopped and a title is already shown, an empty text is set instead, which
                // matches what the Stopped branch does.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev452380.app456450.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev452380.app456450.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line rather than in a dialog; a missing message
                // leaves the title unchanged.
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
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService. Both
     * branches are empty, so the results of setRingtone show nothing on this screen.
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
     * Handles the outcomes of the load, expand and save requests sent to
     * Audio59714_PlaylistManager. Loaded and expanded playlists are read from the manager's static
     * current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev452380.app456450.Audio59714.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before the playlist field is replaced. It is true when the
                // service has no playlist or still holds the same playlist as the one about to be
                // replaced, and only then is the new one handed to the service below.
                boolean reloaded = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The current modes are captured first and written onto the loaded playlist, so a
                // reload keeps the user's shuffle and repeat choice instead of whatever the stored
                // playlist carried.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist p = Audio59714_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // mergePlaylists copies the service's current track position into the new list
                    // before the adapter redraws, so the highlighted row follows what is playing.
                    mergePlaylists(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved right away; the expanded branch below skips this
                    // because expandPlaylist already sent SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (reloaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev452380.app456450.Audio59714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored playlist could be loaded, the code falls back to rebuilding it
                // from the resource arrays, which in turn shows the refresh progress.
                expandPlaylist();
            } else if ("com.mivorio.dev452380.app456450.Audio59714.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This mirrors the loaded branch except for the save, the player UI refresh and
                // the blink. hideRefreshProgress runs even when the manager has no playlist, so
                // the spinner cannot be left running.
                boolean reloaded = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist p = Audio59714_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    mergePlaylists(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (reloaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev452380.app456450.Audio59714.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev452380.app456450.Audio59714.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is decoded with valueOf. Only ERROR_EXPANDING stops the refresh
                // progress; other statuses leave the UI as it is.
                String statusName = intent.getStringExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the loaded playlist to the audio service, carrying over the
     * current track position when the service is playing an equal list.
     */
    private void mergePlaylists(Playlist loaded) {
        // Nothing happens without a service or a loaded list; with a service but no service
        // playlist, the loaded list is simply handed over at the end.
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // Playlist.checkState is called before the service's list is compared with the
                // activity's.
                Playlist.checkState();
                // The playlist field already refers to the loaded list when the receiver calls
                // this method, so this asks whether the service's list equals the loaded one.
                // Equal lists skip the index work.
                if (!current.isEqualTo(playlist)) {
                    // A different playlist in the service is left untouched and the method returns
                    // without replacing it, so playback of another screen's list is not disturbed.
                    if (!current.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service list's current index is kept when the item there is still the
                    // service's current item. Otherwise the item is looked up in the loaded list,
                    // first by equality and then by URI. Example: the service plays b.mp3, the old
                    // index 2 no longer points at it, and the loaded list has b.mp3 at 5, so index
                    // becomes 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one past the loaded list's end, leaves the loaded list's
                    // own current index unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so saveListPosition later stores the state of what
                // the service is actually doing.
                loaded.playerState = audioService.getPlaybackState();
            }
            // The start position is reset to 0 after every hand-over, so the next play command
            // starts at the beginning unless something sets it again.
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Builds the share text for one track and wraps it in the listening_to format string.
     */
    private String formatNowPlaying(AudioItem track) {
        String nowPlaying = "";
        if (track != null) {
            String trackName = track.title;
            // Without a title only the URI is used, and it is not repeated by the shareable step
            // below. A null track gives an empty inner text.
            if (trackName == null || trackName.length() <= 0) {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = track.uri;
                }
            } else {
                nowPlaying = trackName;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis lists the present fields in artist, album, year order, separated
                // by commas. Example: title Song, artist A, no album, year 1999 gives "Song (A,
                // 1999)"; only an album X gives "Song (X)".
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(nowPlaying);
                    builder.append(" (");
                    if (hasArtist) {
                        builder.append(artist);
                        if (hasAlbum) {
                            builder.append(", ");
                            builder.append(album);
                            if (hasYear) {
                                builder.append(", ");
                                builder.append(year);
                            }
                        } else if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (hasAlbum) {
                        builder.append(album);
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (hasYear) {
                        builder.append(year);
                    }
                    builder.append(")");
                    nowPlaying = builder.toString();
                }
                // Shareable tracks get their URI appended after a space. With title Song and no
                // other fields, a shareable track becomes "Song " followed by its URI.
                if (track.isShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += track.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Starts from true, so a missing TelephonyManager counts as having a phone. Only
     * PHONE_TYPE_NONE turns it false, which setRingtone treats as a Wi-Fi-only device.
     */
    private boolean hasCellularPhone() {
        boolean hasCellularPhone = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasCellularPhone = false;
            }
        }
        return hasCellularPhone;
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount or a removed card returns false and blocks
     * setting any sound.
     */
    private static boolean hasExternalStorage() {
        boolean hasExternalStorage = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            hasExternalStorage = true;
        }
        return hasExternalStorage;
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored. Any other
     * position is passed to playTrack, which checks it through the adapter.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the row position.
     * onContextItemSelected switches on the group and reads the position back from the item id, so
     * the two numbering schemes must stay in step.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    // Track info (group 6) is offered only when the row has an item; with a null
                    // item the header falls back to a generic title.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also requires a telephony radio, matching the check
                // setRingtone makes later.
                if (ringtoneEnabled && hasCellularPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareContextEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Called by the metadata task listeners once a fetch ends, or with empty metadata when no
     * fetch is made. It swaps the progress dialog for the track-info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clearing the task and item first means onSaveInstanceState stops recording a pending
        // fetch, so a recreated activity will not start it again.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler, which was created with the activity and
            // therefore runs on its thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // The empty-metadata check compares by reference with TrackMetadata.empty(),
                    // so it only catches that instance. Only the item title is shown then, and the
                    // shoutcast section stays hidden.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The listener block is five lines: online or offline from a nonzero
                        // streamStatus, current and unique listeners, peak, max and bitrate,
                        // joined with the platform line separator.
                        trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those three sections for any track shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) builds the dialog once through onCreateDialog and refills it
                    // through onPrepareDialog each time it is shown.
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * appNameResId is -1 until onCreate resolves it, and it names the app in share texts when no
     * track text exists.
     */
    int appNameResId = -1;
    /**
     * The trackInfo fields are the contents of the track-info dialog. onSaveInstanceState stores
     * them and onCreate restores them, so the dialog can be rebuilt after rotation without
     * fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * trackInfoItem is the item whose info is being fetched, and non-null means a fetch is
     * pending. trackInfoTask is the running fetch, so it can be cancelled from the progress dialog
     * or onDestroy.
     */
    AudioItem trackInfoItem;
    MetadataTask trackInfoTask;
    /**
     * lastBadHtml holds the URI of the last stream whose metadata came back empty, so a repeat
     * request for it skips the network fetch. It is volatile because the listener that writes it
     * may run on another thread.
     */
    volatile String lastBadHtml;

    /**
     * Returns false for a null URI as well as for the remembered bad one, so streams without a URI
     * go straight to the empty info dialog.
     */
    private boolean differsFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the indeterminate progress shown while
     * metadata loads. Both are built once per id and reused until removeDialog discards them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in a field because onPrepareDialog fills its children
                // and onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                // Cancelling the progress dialog cancels the running task and clears the pending
                // item, so no info dialog is requested afterwards by this path.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filling happens only while showingTrackInfo is set. The flag is cleared by the OK
            // button and by cancel, so a stale dialog is not refilled.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Absent views are skipped one by one, so a layout lacking any part of a section
                // still works.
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
                        // The scroll restore is posted so it runs after layout. Before layout the
                        // content has no height, and ScrollView clamps the offset to zero.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // For dialog 3, preparing the progress dialog is what starts the fetch. Case 6 of the
            // context menu sets trackInfoItem first and then shows dialog 3.
            final AudioItem requestedItem = trackInfoItem;
            if (requestedItem != null) {
                // Streams go through StreamMetadataTask unless their URI is the remembered bad
                // one. An empty result is remembered, so a second request for that stream shows
                // the info dialog at once.
                if (requestedItem.playerType.isStream()) {
                    if (differsFromLastBad(requestedItem.uri)) {
                        trackInfoItem = requestedItem;
                        MetadataTask.Listener streamListener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                if (metadata == null || metadata == TrackMetadata.empty()) {
                                    lastBadHtml = requestedItem.uri;
                                }
                                showTrackInfo(requestedItem, metadata);
                            }
                        };
                        StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{requestedItem.uri});
                        return;
                    }
                    // A known-bad stream gets the empty-metadata dialog directly with no task, so
                    // the progress dialog is only briefly shown.
                    showTrackInfo(requestedItem, TrackMetadata.empty());
                    return;
                }
                trackInfoItem = requestedItem;
                MetadataTask.Listener fileListener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataLoaded(TrackMetadata metadata) {
                        showTrackInfo(requestedItem, metadata);
                    }
                };
                // Bundled assets are opened through AssetManager.openFd. Other items, such as
                // files or web URIs, go to UriMetadataTask.
                if (requestedItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = requestedItem.uri;
                        // The asset path joins the playlist folder and the item URI. Example:
                        // folder Audio59714/playlist_0 and URI a.mp3 give
                        // Audio59714/playlist_0/a.mp3. A null or empty folder uses the URI alone,
                        // and without a playlist the default folder is used.
                        String folder = playlist != null ? playlist.folder : "Audio59714/playlist_0";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(requestedItem, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                UriMetadataTask uriTask = new UriMetadataTask(fileListener);
                trackInfoTask = uriTask;
                uriTask.execute(new String[]{requestedItem.uri});
                return;
            }
            // With no pending item, for example after recreation, the progress dialog is removed
            // through the handler rather than inside onPrepareDialog, which is still running.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * The item id is the track position set in onCreateContextMenu; -1 goes straight to the base
     * class. The groups handled are: 12 download, 11 download then play, 6 info, 1 to 3 sounds, 4
     * share, 14 and 15 play, 13 cancel download, 19 delete cached copy, 18 rewind, 16 pause and 17
     * stop.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int which = item.getItemId();
        if (which != -1) {
            switch (item.getGroupId()) {
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(which);
                        if (track != null) {
                            if (track.isDownloadable() && !track.playerType.isStream()) {
                                if (audioCacheService == null) {
                                    // Without a bound cache service the download is requested with
                                    // a DOWNLOAD intent to AudioCacheService. Otherwise the bound
                                    // instance is called directly. Streams and non-downloadable
                                    // tracks are skipped either way.
                                    Intent svc = new Intent("com.mivorio.dev452380.app456450.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    svc.putExtra("com.mivorio.dev452380.app456450.extra.FROM_URI", track.uri);
                                    svc.putExtra("com.mivorio.dev452380.app456450.extra.AUTOPLAY", false);
                                    startService(svc);
                                } else {
                                    audioCacheService.download(track.uri);
                                }
                            }
                        }
                    }
                    break;
                case 11: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(which);
                        if (track != null && track.isDownloadable() && !track.playerType.isStream()) {
                            // Each PendingIntent gets a new request code from RequestCodeGenerator.
                            // PendingIntents that differ only in extras are otherwise treated as
                            // the same one and reused.
                            int code = RequestCodeGenerator.next();
                            // The local copy of the playlist shadows the field, so the intents
                            // below capture the list as it was when the menu item was chosen.
                            Playlist playlist = Audio59714.this.playlist;
                            String title = track.title;
                            Intent svc = new Intent("com.mivorio.dev452380.app456450.audio.action.PLAY", null, this, AudioService.class);
                            svc.putExtra("com.mivorio.dev452380.app456450.extra.TRACK_INDEX", which);
                            svc.putExtra("com.mivorio.dev452380.app456450.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                svc.putExtra("com.mivorio.dev452380.app456450.extra.PLAYLIST_ID", playlist.playlistId);
                            }
                            svc.putExtra("com.mivorio.dev452380.app456450.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio59714_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                svc.putExtra("com.mivorio.dev452380.app456450.extra.TITLE", title);
                            }
                            // A PendingIntent for loading the saved playlist travels inside the
                            // play intent, so whoever later fires the play intent also has a way
                            // to reload the list.
                            Intent managerSvc = Audio59714_PlaylistManager.createLoadIntent(this,
                                    "Audio59714_playlist.json");
                            svc.putExtra("com.mivorio.dev452380.app456450.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), managerSvc, 0));
                            // The play intent is wrapped as a PendingIntent for the cache service
                            // to fire after the download. The request code from
                            // RequestCodeGenerator keeps it from being merged with earlier ones.
                            PendingIntent playIntent = PendingIntent.getService(this, code, svc, 0);
                            if (playIntent != null) {
                                // The bound cache service queues the download with the play intent
                                // attached. Otherwise the same data goes through a DOWNLOAD intent
                                // with AUTOPLAY set to true.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(track.uri, false, true, playIntent);
                                } else {
                                    Intent downloadThenAutoplayIntent = new Intent("com.mivorio.dev452380.app456450.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadThenAutoplayIntent.putExtra("com.mivorio.dev452380.app456450.extra.FROM_URI",
                                            track.uri);
                                    downloadThenAutoplayIntent.putExtra("com.mivorio.dev452380.app456450.extra.AUTOPLAY", true);
                                    downloadThenAutoplayIntent.putExtra("com.mivorio.dev452380.app456450.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(downloadThenAutoplayIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(which);
                        if (track != null) {
                            // trackInfoItem must be set before showDialog(3), because
                            // onPrepareDialog for id 3 reads it to choose and start the metadata
                            // task.
                            trackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 3:
                    if (alarmEnabled) {
                        // On the platform versions where canWriteSettings reports false, the user
                        // is first sent to the system write-settings screen. Otherwise storage
                        // permission is checked next in setSoundWithPermission. The request codes
                        // 3, 2 and 1 become alarm, notification and ringtone.
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, which);
                        } else {
                            requestWriteSettings(3, which);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, which);
                        } else {
                            requestWriteSettings(2, which);
                        }
                    }
                    break;
                case 4: {
                    if (shareContextEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(which);
                            if (selected != null) {
                                String nowPlaying = formatNowPlaying(selected);
                                // If the formatted text comes out empty, the share text names the
                                // app instead of a track.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppNameResolver.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                }
                // Groups 14 and 15 both just play the chosen track.
                case 14:
                case 15: {
                    playTrack(which);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Cancelling a download needs the bound cache service. Unlike download and delete,
                // there is no intent path here, so nothing happens while it is unbound.
                case 13: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem track = playlist.getItem(which);
                            if (track != null) {
                                audioCacheService.cancelDownload(track.uri);
                            }
                        }
                    }
                    break;
                }
                // Deleting the cached copy uses a DELETE intent when the cache service is not
                // bound, and a direct call otherwise.
                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(which);
                        if (track != null) {
                            if (audioCacheService == null) {
                                Intent svc = new Intent("com.mivorio.dev452380.app456450.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                svc.putExtra("com.mivorio.dev452380.app456450.extra.FROM_URI", track.uri);
                                startService(svc);
                            } else {
                                audioCacheService.deleteCache(track.uri);
                            }
                        }
                    }
                    break;
                }
                // Resets a track to its beginning. For the service's current track it also seeks
                // to 0 and turns off autoplay. For any other track only the saved progress in the
                // cache is reset, which needs the cache service.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean updateAdapter = false;
                        Playlist pl = audioService.getPlaylist();
                        boolean matches = playlist.isSamePlaylist(pl);
                        // A track is current only when the service plays this same playlist and
                        // the index is this playlist's current one.
                        boolean isCurrentPlaylist = matches && playlist.isCurrentIndex(which);
                        if (isCurrentPlaylist) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getItemUri(which), 0);
                            }
                            updateAdapter = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getItemUri(which), 0);
                            updateAdapter = true;
                        }
                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Pause and stop (group 17 below) act only on the service's current track. They
                // are sent as service intents with the action names the service provides, not as
                // direct method calls.
                case 16: {
                    if (audioService != null && playlist != null) {
                        Playlist pl = audioService.getPlaylist();
                        boolean matches = playlist.isSamePlaylist(pl);
                        boolean isCurrentPlaylist = matches && playlist.isCurrentIndex(which);
                        if (isCurrentPlaylist) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(svc);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        Playlist pl = audioService.getPlaylist();
                        boolean matches = playlist.isSamePlaylist(pl);
                        boolean isCurrentPlaylist = matches && playlist.isCurrentIndex(which);
                        if (isCurrentPlaylist) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(svc);
                        }
                    }
                    break;
                }
                // Ringtone follows the same two-step permission path as alarm and notification,
                // with request code 1.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, which);
                        } else {
                            requestWriteSettings(1, which);
                        }
                    }
                    break;
                // Unknown groups go to the base class. Handled groups return true even when their
                // guards did nothing.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * In the indicator convention, active modes are tinted with primaryColor and inactive ones
     * with accentColor. SEQUENTIAL resets the icon and uses the accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode cachedShuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int tint;
            switch (cachedShuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = accentColor;
                    break;
                // SHUFFLE keeps whatever drawable is set and only changes the tint to the primary
                // color.
                case SHUFFLE:
                    tint = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the accent color. ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS back to the plain icon, both in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tint;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = accentColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = primaryColor;
                    break;
                // The color filter set from the theme's colorPrimary is replaced by the SRC_IN
                // filter after the switch, so the primary color is what shows.
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
                    tint = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The saved preference wins. readSavedShuffleMode returns null only when the preferences
     * object is null, so the fallbacks to the playlist, the service and finally SEQUENTIAL apply
     * only then.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode cachedShuffleMode = readSavedShuffleMode();
        if (cachedShuffleMode == null) {
            if (playlist != null) {
                cachedShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                cachedShuffleMode = audioService.getShuffleMode();
            } else {
                cachedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return cachedShuffleMode;
    }

    /**
     * Same precedence as getShuffleMode: saved preference first, then the playlist, then the
     * service, and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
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
     * Updates both the activity's playlist and the service's playlist and stores the mode. The
     * message is shown as a toast when present, so menu changes pass null and stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            // The service's list is shuffled separately only when it does not share order with the
            // local list. A shared order was already shuffled just above, and shuffling it again
            // would reorder it twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !p.sharesOrderWith(playlist))) {
                p.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so a later getShuffleMode in the same call chain
                // reads the new value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to the local playlist as a field,
     * then is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * soundType takes RingtoneManager constants: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     * Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        int labelId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(labelId);
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install time, so only newer
     * versions need the Settings.System.canWrite check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * The same click listener is used for OK and Cancel, so each caller switches on the which
     * argument. Dismissing the dialog without a button calls onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Stores the pending request, then asks the user to confirm before opening the system
     * write-settings screen for this package. onActivityResult with code 50 checks the outcome and
     * resumes the request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI makes the settings screen open on this app's own toggle.
                        // Result code 50 is what onActivityResult matches.
                        Intent manageWriteIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        manageWriteIntent.setData(Uri.parse("package:com.mivorio.dev452380.app456450"));
                        startActivityForResult(manageWriteIntent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Stores the request first, because the permission callbacks only get the request code. If
     * storage permission is missing it asks, with a rationale dialog when the platform says one is
     * due. If permission is already held it sets the sound at once and clears the pending pair.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        boolean hasPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            // The rationale path requests with pendingRequestCode, which still holds this call's
            // code unless something cleared it in between.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio59714.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The request codes map to RingtoneManager types: 1 is TYPE_RINGTONE, 2 is
            // TYPE_NOTIFICATION and 3 is TYPE_ALARM. Other codes do nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The checks run in order: mounted storage, a valid item, not a stream, and a phone radio for
     * ringtones. Each failure shows a toast naming the sound type, and only when all pass is
     * SetRingtoneService started.
     */
    private void setRingtone(int trackIndex, int soundType) {
        boolean storageAvailable = hasExternalStorage();
        if (!storageAvailable) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType));
            Toast.makeText(Audio59714.this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem track = null;
            if (playlist.isValidIndex(trackIndex)) {
                track = playlist.getItem(trackIndex);
            }
            if (track != null) {
                if (track.playerType.isStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType));
                    Toast.makeText(Audio59714.this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                // A device without telephony can still set notification and alarm sounds; only the
                // ringtone is refused.
                boolean wifiOnly = !hasCellularPhone();
                if (wifiOnly && soundType == RingtoneManager.TYPE_RINGTONE) {
                    String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(Audio59714.this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                // The service gets the item itself plus the playlist folder, so it can locate the
                // file of an asset-based track.
                Intent svc = new Intent(this, SetRingtoneService.class);
                svc.putExtra("com.mivorio.dev452380.app456450.SetRingtoneService.AUDIO_ITEM", track);
                svc.putExtra("com.mivorio.dev452380.app456450.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                svc.putExtra("com.mivorio.dev452380.app456450.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(svc);
            } else {
                Toast.makeText(Audio59714.this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio59714.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks the submenu entries that match the current modes before the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks the on entry, and any repeat mode not listed checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode cachedShuffleMode = getShuffleMode();
                int id = cachedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleModeSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatModeSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart registers
     * it only when the field is null, and onStop unregisters it and sets the field back to null,
     * which prevents double registration.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Stops the blink and forces the time visible, so it is not left hidden at the point where the
     * blink was stopped. Nothing happens while currentTimeView is null.
     */
    private void stopTimeBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible; BlinkController decides
     * when ticks happen.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * statusText mirrors what setTrackTitle last showed. Several branches compare it with the
     * no-track string to decide whether a new title may overwrite it, and it is saved across
     * recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private Playlist playlist;
    private String statusText;

    /**
     * The playlist to save is passed through the manager's static current-playlist slot, not the
     * intent, so it must be set before startService.
     */
    private void savePlaylist() {
        Intent svc = new Intent("com.mivorio.dev452380.app456450.Audio59714.PlaylistManager.action.SAVE", null, this, Audio59714_PlaylistManager.class);
        svc.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.FILENAME", "Audio59714_playlist.json");
        Audio59714_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }

    /**
     * A single Toast is reused, so rapid shuffle or repeat toggles replace the text instead of
     * queueing one toast after another.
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
     * Creates the adapter on first use, with the activity as its click and context-menu listener,
     * or gives the existing adapter the new list. Then the scroll position is restored and any
     * pending autoplay is handled.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio59714.this, Audio59714.this, Audio59714.this, playlist, R.layout.audio_list_row_audio59714));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                boolean stopped = audioService.isStopped();
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist, so it does not interrupt playback already under way.
                if (stopped || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track index is consumed even when playback was not started, so it
                // is tried only once.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                boolean stopped = audioService.isStopped();
                if (stopped || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Puts an empty expander-built playlist into the manager's slot and sends the four resource
     * array ids to build from. The result comes back as PLAYLIST_EXPANDED or ERROR. The refresh
     * spinner starts now and is stopped by those broadcasts.
     */
    private void expandPlaylist() {
        Intent svc = new Intent("com.mivorio.dev452380.app456450.Audio59714.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio59714_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.storagePath = "Audio59714/playlist_0";
        playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.playlistId = getClass().getName();
        // The playlist id is the activity's class name, which the manager and isSamePlaylist
        // checks can use to tell this screen's list apart.
        Audio59714_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        svc.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.FILES_RES_ID", R.array.Audio59714_track_files);
        svc.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio59714_track_titles);
        svc.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio59714_track_descriptions);
        svc.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio59714_track_types);
        svc.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.FILENAME", "Audio59714_playlist.json");
        svc.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);
        showRefreshProgress();
    }

    /**
     * The age limit is in milliseconds. A stored playlist older than the limit is presumably
     * reported as PLAYLIST_NOT_LOADED, which triggers expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent svc = new Intent("com.mivorio.dev452380.app456450.Audio59714.PlaylistManager.action.LOAD", null, this, Audio59714_PlaylistManager.class);
        svc.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.FILENAME", "Audio59714_playlist.json");
        svc.putExtra("com.mivorio.dev452380.app456450.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(svc);
    }

    /**
     * Before onCreateOptionsMenu has found the refresh item, the request is remembered in
     * startProgressWhenReady and replayed when the menu is created.
     */
    private void showRefreshProgress() {
        boolean startProgressWhenReady = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startProgressWhenReady = true;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * refreshMenuItem is null when the menu has no refresh action. startProgressWhenReady
     * remembers a spinner request that arrived before the menu existed. playlistExpandable is true
     * when the list comes through the manager, which turns on saving in onStop and reloading in
     * onRestart.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;

    /**
     * The R.id.seekbar view of the player controls.
     */
    private SeekBar seekBar;
    /**
     * The R.id.time_current view of the player controls.
     */
    private TextView currentTimeView;
    /**
     * The R.id.time_total view of the player controls.
     */
    private TextView totalTimeView;
    /**
     * The R.id.track_title view. A reference is saved in order to bypass findViewById
     * for frequent title updates.
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily because the controls come from a ViewStub, and retried when a lookup
     * returns null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A handler used to show and dismiss the track info dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * A Runnable used to periodically update the seek bar and current time
     * from the audio service. While the service is playing, it posts itself
     * again after one second.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when there is no position. The seek bar clamps
                    // that to its minimum, and the time shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // It posts itself again only while the service plays, so the loop ends by
                    // itself on pause or stop. updatePlayerUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Exactly one of the play and pause buttons is visible. Playing counts only when the service
     * is on this playlist, so another screen's playback shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the seek bar, the time displays, the track title and the
     * play/pause buttons from the audio service, or resets them when the
     * service is not playing this playlist.
     */
    private void updatePlayerUi() {
        // The seek bar is looked up each time because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when nothing meaningful is shown,
                    // which keeps an error message or restored text from being overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only when it plays this playlist, but the time
                // text follows the thumb in either case. Programmatic setProgress calls pass
                // fromUser as false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without a service on this playlist, the controls reset to an idle, disabled
                // state and the rows are redrawn to drop any playing highlight.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Set the current time text display view to the specified text.
     *
     * @param t The text to display.
     */
    private void setCurrentTime(String t) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(t);
        }
    }

    /**
     * Set the total time text display view to the specified text.
     *
     * @param t The text to display.
     */
    private void setTotalTime(String t) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(t);
        }
    }

    /**
     * Starts false, so the first blink tick shows the time and the second hides it.
     */
    private boolean blinkVisible = false;

    /**
     * Remember the specified text as the status text and show it in the
     * track title view.
     *
     * @param t The text to display.
     */
    private void setTrackTitle(String t) {
        statusText = t;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(t);
        }
    }

    /**
     * recyclerView and layoutManager are created in onCreate. Many methods call
     * recyclerView.getAdapter() without a null check on the view itself.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Reads the first visible row from the activity's own preferences, defaulting to 0. This is a
     * different file from getPlayerPreferences.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first completely visible row; -1, meaning no row is fully visible, is stored as 0.
     * The playlist's player state and current index are stored alongside.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * When true, refreshPlaylistAdapter or the service connection plays track 0 once both the
     * playlist and the service are ready, and then clears it.
     */
    private boolean autoPlayFirst;
    /**
     * The track index, taken from the "AutoPlayTrack" intent extra, to start
     * playing once the playlist and the audio service are ready; -1 for none.
     */
    private int autoPlayTrack = -1;
    /**
     * displayRotation is recorded from the default display in onCreate. retainingInstance is set
     * when the activity is kept across a configuration change and cleared in onPause.
     */
    private int displayRotation = -1;
    private boolean retainingInstance;

    /**
     * This marks that the activity is being recreated for a configuration change; the base class
     * still supplies the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets up the controls and list, restores the track-info and menu state from the saved bundle,
     * reads the autoplay extra, and then builds or requests the playlist. Binding to the services
     * waits until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio59714_activity_title);
        // The controls are inflated from a ViewStub. If inflation yields nothing, the stub is
        // hidden so no empty space is left.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id their layout root declares.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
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
        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize lets RecyclerView skip re-measuring itself when rows change, which suits
        // the full-list notifyDataSetChanged calls used here.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppNameResolver.getAppNameResId(this);
        }
        boolean gettingTrackInfo = false;
        // A pending fetch item means the progress dialog was up. gettingTrackInfo then forces the
        // playlist load below to use age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // gettingTrackInfo only affects maxAge below; dialog 3 itself is restored by the
            // platform's managed-dialog state.
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is a playlist index, with -1 for none. It is consumed by the service
            // connection or refreshPlaylistAdapter once both are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // While the manager is not loading, the list either comes from the manager or is built
        // right away. When isExpandable is false, the list is built at once from the four
        // resource arrays. When it is true, a load is requested and the list arrives by broadcast.
        boolean loading = Audio59714_PlaylistManager.isLoading(this);
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio59714_track_types,
                    R.array.Audio59714_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.storagePath = "Audio59714/playlist_0";
                playlistExpander.fromResources(this,
                        R.array.Audio59714_track_files,
                        R.array.Audio59714_track_titles,
                        R.array.Audio59714_track_descriptions,
                        R.array.Audio59714_track_types);
                playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.playlistId = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistAdapter();
            } else {
                needRefreshAction = true;
                long maxAge;
                if ((!showingTrackInfo) && (!gettingTrackInfo)) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, so a playlist saved within the last day
                    // is reused. While a track-info dialog is showing or loading, the age is 0
                    // instead.
                    maxAge = 24 * 60 * 60 * 1000L;
                } else {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            }
        } else {
            // When the manager is already loading, the expandable flag is recomputed only on a
            // fresh start; a recreated activity keeps the value from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio59714_track_types,
                        R.array.Audio59714_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A rebuild that is still running shows the spinner again; the EXPANDED or ERROR
            // broadcast hides it later.
            if (Audio59714_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys on this screen change the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
        // The rotation is read from the default display.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * A color of -1 means derive the primary color from the toolbar theme's text color. Since -1
     * is also the int value of opaque white, a white color passed in takes the same branch. If the
     * theme attribute is missing, primaryColor keeps its earlier value.
     */
    private void applyThemeColors(int theme_color) {
        if (theme_color == -1) {
            int toolbar_theme_resId = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
            if (toolbar_theme_resId != 0) {
                theme_color = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, toolbar_theme_resId));
                primaryColor = theme_color;
            }
        } else {
            primaryColor = theme_color;
        }
        // The accent color is the toolbar theme's secondary text color relative to the primary
        // color, and equals the primary color when the theme attribute is missing.
        accentColor = primaryColor;
        int toolbar_theme_resId = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
        if (toolbar_theme_resId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeAttributes(this, toolbar_theme_resId), primaryColor);
        }
        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTimeTextView = findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(primaryColor);
        }
        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(primaryColor);
        }
    }

    /**
     * Called by the base activity once the toolbar swatch is known. A swatch of -1 leaves the
     * controls' background unchanged, while the text color is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout mediaControls = findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(defaultTextColor);
    }

    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item. It is true
     * only for expandable playlists, and it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Uses isSamePlaylist, not identity, so a loaded copy of the same list still counts as
     * current.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Always returns "audio_event"; callers discard the value.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Moves the playlist's current index, hands the playlist to the service, and sends a play
     * intent for the position. Without a service or a row item, only the index moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(position) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svc.putExtra("com.mivorio.dev452380.app456450.extra.TRACK_INDEX", position);
            startService(svc);
            // The title view is dropped so the next setTrackTitle finds it again, in case the
            // layout was replaced in the meantime.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and the
            // connection callback then refreshes the UI. Otherwise the UI is refreshed right away.
            if (!audioServiceBound) {
                bindingInProgress = true;
                bindService(svc, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio59714_activity_title);
    }

    /**
     * This named preferences file holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * per-activity file that holds the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev452380.app456450.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.ShuffleMode cachedShuffleMode = null;
        if (prefs != null) {
            // A missing key defaults to SEQUENTIAL, and a stored name that is not an enum constant
            // makes valueOf throw IllegalArgumentException. The same holds for REPEAT_MODE in
            // readSavedRepeatMode.
            String playlistModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            cachedShuffleMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }
        return cachedShuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return mode;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The navigation helper is static, so one instance is shared by all instances of this
     * activity.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each handled case sets handled. Repeat entries count only when a playlist exists, and the
     * shuffle entries change the mode but leave handled false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // With a loaded track the share text comes from the service, and the no-track string
            // is dropped; a shareable item adds its URI. Without a loaded track, the playlist's
            // current item is formatted instead.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    } else {
                        nowPlaying = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                    }
                }
                // When nothing could be described, the share text names the app through the
                // listening_to format.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppNameResolver.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Play re-hands the playlist to the service and plays its current index, or 0 when there is no
     * playlist. Prev and next go to the service when it plays this playlist, and otherwise only
     * move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id ==  R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The index sent is the playlist's current index as it is. With no current
                    // index that is presumably -1, and the service decides what that means.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    svc.putExtra("com.mivorio.dev452380.app456450.extra.TRACK_INDEX", trackIndex);
                    svc.putExtra("com.mivorio.dev452380.app456450.extra.PLAYER_TYPE", 0);
                    startService(svc);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svc);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
            } else if (id == R.id.prev) {
                // Without the service on this playlist, previous only moves the highlighted row.
                // Nothing is played until the user presses play.
                if (isPlayingCurrentPlaylist()) {
                    Intent svc = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(svc);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(svc);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggling between the two shuffle modes shows a toast with the new state.
                Playlist.ShuffleMode cachedShuffleMode = getShuffleMode();
                if (cachedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode cachedRepeatMode = getRepeatMode();
                switch (cachedRepeatMode) {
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
     * playerType defaults to STREAM and is refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Binds both services, registers the three receivers only when they are not already
     * registered, and resets the player UI. Until a binding completes, updatePlayerUi shows the
     * idle state.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindingInProgress stops a second bind while the first is pending. playTrack sets the
        // same flag when it binds.
        if (!audioServiceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent svc = new Intent("com.mivorio.dev452380.app456450.audio.action.START", null, this, AudioService.class);
            svc.putExtra("com.mivorio.dev452380.app456450.extra.PLAYER_TYPE", 0);
            bindService(svc, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns true once the bind is requested, so cacheBound is true before
            // onServiceConnected has provided audioCacheService.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFlt = new IntentFilter("com.mivorio.dev452380.app456450.broadcast.STATE_CHANGED");
            intentFlt.addAction("com.mivorio.dev452380.app456450.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFlt.addAction("com.mivorio.dev452380.app456450.broadcast.POSITION_CHANGED");
            intentFlt.addAction("com.mivorio.dev452380.app456450.broadcast.TRACK_CHANGED");
            intentFlt.addAction("com.mivorio.dev452380.app456450.broadcast.ERROR");
            intentFlt.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFlt);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFlt = new IntentFilter("com.mivorio.dev452380.app456450.SetRingtoneService.RINGTONE_SET");
            intentFlt.addAction("com.mivorio.dev452380.app456450.SetRingtoneService.ERROR");
            intentFlt.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFlt);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFlt = new IntentFilter("com.mivorio.dev452380.app456450.Audio59714.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFlt.addAction("com.mivorio.dev452380.app456450.Audio59714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFlt.addAction("com.mivorio.dev452380.app456450.Audio59714.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFlt.addAction("com.mivorio.dev452380.app456450.Audio59714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFlt.addAction("com.mivorio.dev452380.app456450.Audio59714.PlaylistManager.broadcast.ERROR");
            intentFlt.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFlt);
            }
        }
        // This runs before either service is connected, so it usually shows the idle state, which
        // the connection callback then corrects.
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist, unbinds the audio service and unregisters
     * the broadcast receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved when leaving the screen, unless the manager is already
        // saving one.
        if (playlistExpandable && !Audio59714_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The cache sync is cancelled before the cache service is unbound; the task reads that
        // service from its background thread.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The service is unbound when bound or still binding, and the flags reset so the next
        // onStart binds again.
        if (audioServiceBound || bindingInProgress) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingInProgress = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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
        // The cached view references are dropped, so later updates look the views up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * The scroll position is saved on every pause. retainingInstance is reset here so it only
     * covers the configuration change that set it.
     */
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

    /**
     * Only expandable playlists are refreshed on return. A finished rebuild (EXPANDED) triggers a
     * new rebuild, and a saved playlist is reloaded if it is under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio59714_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * A running metadata fetch is cancelled and the pending item cleared. Dropping the service
     * reference is not an unbind; onStop already did that.
     */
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

    /**
     * The content ad is loaded again into the same layout when the base class signals a delayed
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    private Toast toast = null;

    /**
     * The share item is shown as an icon on the action bar when enabled. The refresh item exists
     * only when needRefreshAction is set, and a spinner request made before the menu existed is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class is called with the inflater and menu, and with false as its third
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Feature switches for the context menu entries, the share action and the sound targets; all
     * start enabled.
     */
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean alarmEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys must match those read in onCreate, including the LastBad7Html spelling. The scroll
     * offset is saved only while the info dialog is showing; otherwise the last known value is
     * kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Code 50 comes back from the write-settings screen. If the permission was granted, the
     * pending request goes back through setSoundWithPermission, which may now ask for storage
     * permission; otherwise the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request codes match those used in setSoundWithPermission. An empty grantResults array,
     * as after an interrupted request, counts as a denial. The pending pair is cleared after every
     * outcome, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * cacheTask is the CacheSyncTask started on cache connect and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Brings the cache states of the playlist's items in line with the cached
     * files and the audio service's playback state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * activity is set by the cache connection before execute. The background work reads the
         * activity's playlist and both services through it.
         */
        Audio59714 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean metadataChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean caching = CachePolicy.isCacheEnabled();
                boolean downloading = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The service's current item is the reference only when it plays this
                    // playlist. Otherwise AudioItem.empty() is used, so no row matches it.
                    boolean serviceIsRef = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem ref = serviceIsRef ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean sameAsRef = track.isSameTrack(ref);
                            // A downloaded entry whose file is missing, or whose file is not
                            // checked because caching is off, is marked incomplete. An entry in
                            // DOWNLOADED state becomes complete if its file exists and NONE
                            // otherwise.
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (caching) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            fileExists = cacheFile.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        metadataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (caching) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            fileExists = cacheFile.exists();
                                        }
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    metadataChanged = true;
                                }
                                // Stale PLAYING or STREAMING states on rows that are not the
                                // service's current track become STOPPED. A QUEUED entry with
                                // auto-download on starts its download, unless it is a stream or
                                // not downloadable.
                                CacheItem.CacheState state = cacheItem.state;
                                if (!downloading || state != CacheItem.CacheState.QUEUED) {
                                    if (state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING) {
                                        if (!serviceIsRef || !sameAsRef) {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                            metadataChanged = true;
                                        }
                                    }
                                } else {
                                    if (track.isDownloadable() && !track.playerType.isStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live service state. This runs for tracks without a cache entry
                            // too, so the call may create one.
                            if (serviceIsRef && sameAsRef) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    metadataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    metadataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run. The continue statements
                    // skip rows that needed no change, so metadataChanged is set only when an
                    // entry was updated.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (caching) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            fileExists = cacheFile.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setComplete(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (caching) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            fileExists = cacheFile.exists();
                                        }
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                metadataChanged = true;
                            }
                        }
                    }
                }
            }
            return metadataChanged;
        }

        @Override
        protected final void onPostExecute(Boolean metadataChanged) {
            if (!isCancelled()) {
                if (metadataChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        /**
         * Cancellation needs no cleanup; onStop has already cleared cacheTask.
         */
        @Override
        protected final void onCancelled() {
        }
    }
}
