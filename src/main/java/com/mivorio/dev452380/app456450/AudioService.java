/*
 * Plays one playlist's tracks through a single MediaPlayer and reports every change by local
 * broadcast. Started intents reach onStartCommand. There, PLAY either resumes the loaded track or
 * starts one through playTrack. For a list the service does not hold, it fires the request's load
 * intent and waits until a manager calls onPlaylistLoaded, which hands the list to the main thread
 * for playRequestedPlaylist. playTrack releases the old player and prepares a new one
 * asynchronously; onPrepared starts it, onCompletion moves on in the list, and onError stops.
 * Every state change goes through setPlaybackState, which mirrors the state into the shared
 * playlist and moves the service in and out of the foreground.
 */
package com.mivorio.dev452380.app456450;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer: an asset under the playlist's folder, the
 * download cache's copy of a remote file, or a remote file or live stream by its URL. Screens bind
 * it (START) to read its state and hand over their list, and send PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS as started-service intents. Every change goes out as a local broadcast. It runs in the
 * foreground while a track is preparing or playing.
 * <p>
 * The playlist handed over is kept as it is, the same instance, so the screen and the service share
 * one current index, one state and one shuffle order. Handing one over never starts or stops a
 * track. The getters may be called from other threads.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped leads to Preparing in playTrack, and Preparing leads to Playing in onPrepared.
     * Playing and Paused swap on PAUSE and PLAY, and stopPlayback returns any state to Stopped;
     * name() is what EXTRA_STATE carries.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Intent actions handled by onStartCommand; the get...Action methods hand them to screens.
     */
    static final String ACTION_PLAY = "com.mivorio.dev452380.app456450.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev452380.app456450.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev452380.app456450.audio.action.STOP";
    static final String ACTION_NEXT = "com.mivorio.dev452380.app456450.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.mivorio.dev452380.app456450.audio.action.PREVIOUS";
    /**
     * Sent only through LocalBroadcastManager, so only receivers in this process hear them.
     */
    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev452380.app456450.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev452380.app456450.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev452380.app456450.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev452380.app456450.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev452380.app456450.broadcast.ERROR";
    /**
     * EXTRA_STATE holds a PlaybackState name, and EXTRA_PLAYER_TYPE echoes the int the last PLAY
     * request carried; the others are read from PLAY intents or sent with broadcasts.
     */
    static final String EXTRA_STATE = "com.mivorio.dev452380.app456450.extra.STATE";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev452380.app456450.extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev452380.app456450.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev452380.app456450.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev452380.app456450.extra.ERROR_MESSAGE";
    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev452380.app456450.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev452380.app456450.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev452380.app456450.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = "com.mivorio.dev452380.app456450.extra.TITLE";
    /**
     * A PendingIntent that loads the named playlist; requestPlaylist sends it when the service
     * holds a different list.
     */
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev452380.app456450.extra.PLAYLIST_LOAD_INTENT";
    /** The cache file that every screen selects in the cache service. */
    private static final String SHARED_CACHE_FILE = "audio_cache.dat";
    /**
     * Channel id, created in onCreate on Android O and later, where a foreground notification
     * needs a channel.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    /**
     * startForeground always uses this id, so each state change replaces the one notification
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static calls; null while none runs. */
    private static volatile AudioService instance;

    /**
     * A play request waiting for its playlist to be loaded (see onPlaylistLoaded): the track index
     * to start. Screens set it back to 0, together with setAutoPlay(false), whenever they take
     * control of the service.
     */
    public volatile int startPosition;
    /**
     * Together with pendingPlaylistId, must still be set when the list arrives, or
     * playRequestedPlaylist ignores it.
     */
    private volatile boolean autoPlay;
    /**
     * The id of the list a PLAY request is waiting for; null when none waits.
     */
    private volatile String pendingPlaylistId;
    /**
     * Registered only while a request waits and that request named a manager prefix;
     * cancelPlayRequest unregisters it.
     */
    private BroadcastReceiver playlistNotLoadedReceiver;

    /**
     * Moves playlist manager callbacks onto the main thread, where the player is handled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState playbackState = PlaybackState.Stopped;
    private volatile String nowPlayingText;
    /**
     * Guards the position, duration and seek calls, which MediaPlayer only answers once prepared.
     */
    private volatile boolean trackLoaded;
    private volatile boolean streaming;
    /**
     * Handed out through getDuration, which gives -1 unless trackLoaded.
     */
    private volatile int duration = -1;
    /**
     * Set by each PLAY request, even one that is later deferred or dropped, and sent with every
     * state broadcast.
     */
    private volatile int playerType;
    /** Created, prepared and released on the main thread only. */
    private MediaPlayer mediaPlayer;

    public static void onPlaylistLoaded(final Playlist loaded) {
        // Runs on a playlist manager's worker thread; the list is taken up on the main thread.
        final AudioService service = instance;
        // The service is read once into a local, so the posted task runs on that same service even
        // if instance is cleared meanwhile; with no running service or a null list nothing
        // happens.
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playRequestedPlaylist(loaded);
                }
            });
        }
    }

    /**
     * The managers pass the expanded list. The screens hand it to the service through setPlaylist,
     * once they have carried the playing track over onto it, so there is nothing to do here.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so the managers' static calls reach this service from creation
        // on.
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // IMPORTANCE_LOW lets the playback notification show without sound.
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // The player is released and a waiting request dropped, which also unregisters its
        // receiver.
        releasePlayer();
        cancelPlayRequest();
        // Cleared only while it still points here, so a newer service's reference is left in
        // place.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Binding with START or PLAY only hands out the service; it never starts a track. */
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder per bind, holding the service only weakly.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch and changes nothing.
        String action = intent != null ? intent.getAction() : null;
        // One snapshot of the list for the whole command, as setPlaylist may replace it from
        // another thread.
        Playlist list = playlist;
        if (ACTION_PLAY.equals(action)) {
            onPlayRequest(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Only Playing pauses; during Preparing the request is ignored, so the track still
            // starts once prepared.
            if (playbackState == PlaybackState.Playing) {
                mediaPlayer.pause();
                setPlaybackState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            // When a MANUAL advance reports no next track, nothing changes and the current track
            // goes on.
            if (list != null && list.advance(Playlist.AdvanceType.MANUAL)) {
                playTrack(list.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            // When previous reports false, the current track goes on.
            if (list != null && list.previous()) {
                playTrack(list.getCurrentIndex());
            }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    private void onPlayRequest(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        // -1, the default, means the current item.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        Playlist list = playlist;
        // After a download, the request can name a list the service does not hold: that list is
        // loaded from its file first, and the track starts once it arrives.
        if (playlistId != null && loadIntent != null && (list == null || !playlistId.equals(list.playlistId))) {
            requestPlaylist(playlistId, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                    intent.getStringExtra(EXTRA_TITLE), loadIntent);
            return;
        }
        // Without a list and nothing to load, the request is dropped.
        if (list == null) {
            return;
        }
        // Play on the track that is already loaded resumes it when paused, and leaves it playing.
        AudioItem item = index < 0 ? currentItem : list.getItem(index);
        // A Stopped service always starts anew. Example: paused on track 3, PLAY with index 3 or
        // -1 resumes it, while PLAY with index 5 goes to playTrack(5).
        if (playbackState != PlaybackState.Stopped && item != null && item.isSameTrack(currentItem)) {
            if (playbackState == PlaybackState.Paused) {
                mediaPlayer.start();
                setPlaybackState(PlaybackState.Playing);
            }
            return;
        }
        // An index outside the list, such as -1 with nothing current, starts from track 0.
        playTrack(list.isValidIndex(index) ? index : 0);
    }

    private void requestPlaylist(String playlistId, int index, String managerPrefix, String title,
                                 PendingIntent loadIntent) {
        // Only one request waits at a time: an older one and its receiver are dropped first.
        cancelPlayRequest();
        pendingPlaylistId = playlistId;
        // Kept as given; an index such as -1 falls back to track 0 in playRequestedPlaylist.
        startPosition = index;
        autoPlay = true;
        // The screens can show the list's title while it loads.
        nowPlayingText = title;
        if (managerPrefix != null) {
            // A list that cannot be loaded drops the request, so a later load does not start it.
            playlistNotLoadedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    cancelPlayRequest();
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            // An intent without categories matches regardless; this lets broadcasts that carry
            // CATEGORY_DEFAULT match as well.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).registerReceiver(playlistNotLoadedReceiver, filter);
        }
        try {
            // The failure receiver is already registered when the load starts; a cancelled
            // PendingIntent drops the request at once.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            cancelPlayRequest();
        }
    }

    private void playRequestedPlaylist(Playlist loaded) {
        // Runs on the main thread through onPlaylistLoaded. A list with another id, or one
        // arriving after the request was cancelled or a screen turned autoPlay off, is ignored.
        String playlistId = pendingPlaylistId;
        if (autoPlay && playlistId != null && playlistId.equals(loaded.playlistId)) {
            int index = startPosition;
            // The request is cleared before playing, so a second delivery of the same list does
            // not restart the track.
            cancelPlayRequest();
            // The loaded instance becomes the list shared with the screens.
            setPlaylist(loaded);
            playTrack(loaded.isValidIndex(index) ? index : 0);
        }
    }

    /**
     * Leaves startPosition as it is; with nothing waiting it only resets the flags.
     */
    private void cancelPlayRequest() {
        autoPlay = false;
        pendingPlaylistId = null;
        if (playlistNotLoadedReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistNotLoadedReceiver);
            playlistNotLoadedReceiver = null;
        }
    }

    /** Starts the track at index of the service's list, from its beginning. */
    private void playTrack(int index) {
        Playlist list = playlist;
        AudioItem item = list != null ? list.getItem(index) : null;
        // With no list, or no item at index, nothing changes and the current track goes on.
        if (item == null) {
            return;
        }
        // The old player goes first, so its late callbacks no longer match mediaPlayer and are
        // ignored.
        releasePlayer();
        list.setCurrentIndex(index);
        currentItem = item;
        // A null or empty title falls back to the URI.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        // Broadcast order is state Preparing (with the foreground notification), then
        // TRACK_CHANGED, then the new text.
        setPlaybackState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        MediaPlayer player = new MediaPlayer();
        // Stored before prepareAsync, so the callbacks' player == mediaPlayer check holds for this
        // player.
        mediaPlayer = player;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String cachedPath = getCachedFilePath(item.uri);
            // Example: an asset gives false. A remote URI with a cached file gives false and plays
            // the file, and a remote URI with no cached file gives true and plays the URL.
            streaming = !item.isAsset() && cachedPath == null;
            if (item.isAsset()) {
                // Assets are opened under the playlist's folder: folder "songs" and uri "a.mp3"
                // open "songs/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(list.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(streaming ? item.uri : cachedPath);
            }
            // The outcome arrives later in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure while setting up goes through onError, so it stops playback and broadcasts
            // the error the same way as a failure during preparation.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** The copy of a remote track that the screens' download cache holds, or null. */
    static String getCachedFilePath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache(SHARED_CACHE_FILE);
        // A null cache, a null URI or an entry not marked downloaded gives null.
        if (cache != null && uri != null && cache.isDownloaded(uri)) {
            String path = cache.getFilePath(uri);
            // An entry whose file has since gone also gives null, so the track is streamed from
            // its URL.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Only the current player counts; a callback from a player already replaced does nothing.
        if (player == mediaPlayer) {
            trackLoaded = true;
            // Read once here; getDuration hands it out while trackLoaded holds.
            duration = player.getDuration();
            player.start();
            setPlaybackState(PlaybackState.Playing);
        }
    }

    /** A finished track is followed by the next one in the list's shuffle and repeat modes. */
    @Override
    public void onCompletion(MediaPlayer player) {
        Playlist list = playlist;
        if (player == mediaPlayer) {
            // When an AUTOMATIC advance reports no next track, playback stops and the started
            // service ends.
            if (list != null && list.advance(Playlist.AdvanceType.AUTOMATIC)) {
                playTrack(list.getCurrentIndex());
            } else {
                stopPlayback();
            }
        }
    }

    /** A track that cannot be played stops playback, and the error names it. */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (player == mediaPlayer) {
            // nowPlayingText still names the failed track here, by its title or URI.
            String name = nowPlayingText;
            stopPlayback();
            broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                    getString(R.string.error_selected_item_not_available, name)));
        }
        // True tells MediaPlayer the error is handled, so it does not also call onCompletion.
        return true;
    }

    private void stopPlayback() {
        // Stopped removes the notification through setPlaybackState, and stopSelf ends the started
        // service; a screen still bound keeps it alive until it unbinds.
        releasePlayer();
        currentItem = null;
        setPlaybackState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        MediaPlayer player = mediaPlayer;
        // trackLoaded falls first, so the getters stop asking the player before it is released.
        trackLoaded = false;
        duration = -1;
        if (player != null) {
            // The lock pairs with the synchronized getCurrentPosition: a getter on another thread
            // sees either the player before it is cleared or null, never a released player.
            synchronized (this) {
                mediaPlayer = null;
            }
            player.release();
        }
    }

    private void setPlaybackState(PlaybackState state) {
        playbackState = state;
        Playlist list = playlist;
        if (list != null) {
            // The shared list carries the state too, so screens reading the list see it.
            list.playerState = state;
        }
        if (state == PlaybackState.Preparing || state == PlaybackState.Playing) {
            // Preparing and Playing keep the service in the foreground; Paused and Stopped remove
            // the notification.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(true);
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    /** The notification shows the track and opens the screen that owns the list. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        Playlist list = playlist;
        if (list != null && list.playlistId != null) {
            // playlistId serves as the activity's class name; without it the notification opens
            // nothing.
            Intent screen = new Intent().setClassName(this, list.playlistId).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Only swaps the list; the playing track goes on, and currentItem need not be in the new
        // list.
        this.playlist = playlist;
    }

    /** The track being played or paused, which the list's current index need not point at; null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /** True from the play request on: while the track prepares and while it plays. */
    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True when the track is read over the network rather than from an asset or a cached file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** True once the track is prepared, until it is stopped or another one is started. */
    public boolean isTrackLoaded() {
        return trackLoaded;
    }

    /** In milliseconds; -1 while unknown. */
    public int getDuration() {
        return trackLoaded ? duration : -1;
    }

    /** In milliseconds; -1 while no track is prepared. */
    public synchronized int getCurrentPosition() {
        // Synchronized with releasePlayer's clearing of mediaPlayer.
        return trackLoaded && mediaPlayer != null ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** The title of the track being played, or its URI when it has none. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void seekTo(int position) {
        // Ignored until prepared; the broadcast carries the same millisecond position that was
        // sought.
        if (trackLoaded) {
            mediaPlayer.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /** Turns the waiting play request (startPosition) on or off. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        // Without a list, sequential order and repeat off are reported.
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist list = playlist;
        if (list != null) {
            // Without a list the mode is dropped.
            list.repeatMode = mode;
        }
    }

    /**
     * The action getters let bound screens build the started-service intents.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
