/*
 * Robolectric tests drive AudioService with start intents and advance the main looper by simulated
 * time. Each track's player state comes from ShadowMediaPlayer media info, so preparing, playing
 * and reaching the end of a track all happen as time is idled. A receiver turns each service
 * broadcast into a short "ACTION value" string in events, and states() filters out the sequence of
 * playback states. The tests cover play, pause, stop, next and previous, repeat modes, a track
 * that fails to open, waiting for another playlist to load, asset tracks, and tracks played from a
 * registered cache map.
 */
package com.mivorio.dev452380.app456450;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * These URLs are never fetched: ShadowMediaPlayer answers from the media info registered in
     * setUp.
     */
    private static final String[] FILES = {"http://localhost:8652/files/track1.wav",
            "http://localhost:8652/files/track2.wav", "http://localhost:8652/files/track3.wav"};
    /**
     * Track length in milliseconds; tests idle DURATION + 100 to pass a track's end.
     */
    private static final int DURATION = 2000;

    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        for (String file : FILES) {
            // The second argument is the shadow player's preparation delay, 100 ms, which the 100
            // ms idle in send just covers.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        }
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = newPlaylist("Screen");
        service.setPlaylist(playlist);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The name is the part after the last dot, e.g. an action ending in
                // ".STATE_CHANGED" gives "STATE_CHANGED". The value is the first non-null of
                // state, now-playing text and error message.
                String name = action.substring(action.lastIndexOf('.') + 1);
                String value = intent.getStringExtra(AudioService.EXTRA_STATE);
                if (value == null) {
                    value = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                }
                if (value == null) {
                    value = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                }
                events.add(value == null ? name : name + " " + value);
            }
        }, filter);
    }

    private static Playlist newPlaylist(String id) {
        // Three FILE tracks titled One, Two and Three, with a third array of nulls.
        return new Playlist.PlaylistExpander(id, "Audio59714/playlist_0")
                .expand(FILES, new String[] {"One", "Two", "Three"}, new String[3],
                        new String[] {"FILE", "FILE", "FILE"}).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        // A negative index, as in -1, sends no track extra at all.
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // 100 ms covers the 100 ms preparation delay, so a play request reaches Playing before
        // send returns.
        shadowMainLooper().idleFor(Duration.ofMillis(100));
    }

    @Test
    public void playGoesFromPreparingToPlayingWithTheTrackTitle() {
        send(service.getPlayAction(), 1);

        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Two",
                "STATE_CHANGED Playing"), events);
        assertEquals("Two", service.getNowPlayingText());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertTrue(service.isTrackLoaded());
        assertTrue(service.isStreaming());
        assertEquals(DURATION, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pauseResumesAndStopEndsPlayback() {
        send(service.getPlayAction(), 0);
        // Lets playback advance before pausing.
        shadowMainLooper().idleFor(Duration.ofMillis(500));
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        int position = service.getCurrentPosition();
        shadowMainLooper().idleFor(Duration.ofMillis(500));
        // While paused, the position stays put across another 500 ms.
        assertEquals(position, service.getCurrentPosition());

        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // Resuming continues from the paused position rather than restarting the track.
        assertTrue(service.getCurrentPosition() >= position);

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.isTrackLoaded());
        assertNull(service.getCurrentItem());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void finishedTrackFollowsTheRepeatMode() {
        // Set on the playlist directly, before play starts.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 2);
        // Just past the track's end, the same item is playing again.
        shadowMainLooper().idleFor(Duration.ofMillis(DURATION + 100));
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // Set through the service this time; after one more track length the last item wraps to
        // index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowMainLooper().idleFor(Duration.ofMillis(DURATION));
        assertSame(playlist.getItem(0), service.getCurrentItem());

        send(service.getPlayAction(), 2);
        // With repeat off, the end of the last track stops playback.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowMainLooper().idleFor(Duration.ofMillis(DURATION + 100));
        assertTrue(service.isStopped());
        assertEquals("Stopped", states().get(states().size() - 1));
    }

    @Test
    public void trackThatCannotBeOpenedEndsInError() {
        // Opening track two throws, so play cannot prepare it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILES[1]), new IOException("unreachable"));
        send(service.getPlayAction(), 1);

        assertTrue(service.isStopped());
        assertEquals("ERROR " + service.getString(R.string.error_selected_item_not_available, "Two"),
                events.get(events.size() - 1));
        // The Stopped state is broadcast just before the error.
        assertEquals("STATE_CHANGED Stopped", events.get(events.size() - 2));
    }

    @Test
    public void playAfterDownloadLoadsTheNamedListAndPlaysWhenItArrives() {
        // The play request names playlist "Other" and carries a PendingIntent that starts the
        // manager's load.
        Intent load = Audio59714_PlaylistManager.createLoadIntent(service, "Audio59714_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, service, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Other")
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio59714_PlaylistManager.getActionPrefix())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(service, 0, load, 0));
        Playlist other = newPlaylist("Other");

        // A list that the manager cannot load drops the request.
        service.onStartCommand(play, 0, 1);
        // Asking for an unloaded list starts the load intent.
        assertTrue(load.filterEquals(shadowOf(service.getApplication()).getNextStartedService()));
        // NOT_LOADED drops the pending request, so the later arrival of "Other" is ignored.
        LocalBroadcastManager.getInstance(service).sendBroadcastSync(
                new Intent(Audio59714_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"));
        AudioService.onPlaylistLoaded(other);
        shadowMainLooper().idleFor(Duration.ofMillis(100));
        assertSame(playlist, service.getPlaylist());
        assertTrue(service.isStopped());

        service.onStartCommand(play, 0, 2);
        // A list with the wrong id does not satisfy the request; only "Other" does, and then its
        // third track plays.
        AudioService.onPlaylistLoaded(newPlaylist("Screen"));
        AudioService.onPlaylistLoaded(other);
        shadowMainLooper().idleFor(Duration.ofMillis(100));
        assertSame(other, service.getPlaylist());
        assertSame(other.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void assetTrackIsOpenedUnderThePlaylistFolder() {
        // The decoder takes any opened file; a wrong asset path fails in openFd.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        service.setPlaylist(new Playlist.PlaylistExpander("Screen", "Audio59714/playlist_0")
                .expand(new String[] {"tone1.wav"}, new String[] {"Tone"}, new String[1], new String[] {"ASSET"}).build());
        send(service.getPlayAction(), 0);
        assertEquals("Playing", states().get(states().size() - 1));
        assertFalse(service.isStreaming());
    }

    @Test
    public void downloadedTrackPlaysFromTheCacheWhileTheStationIsUnreachable() throws IOException {
        // A temp file stands in for a cached download. Since the URL throws, playing proves the
        // cached path was used.
        File copy = File.createTempFile("track1", ".wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILES[0]), new IOException("unreachable"));
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setFilePath(FILES[0], copy.getPath());
        cache.setDownloaded(FILES[0], true);
        // Registered under the name the service looks up; finally unregisters it and deletes the
        // copy even if play fails.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            send(service.getPlayAction(), 0);
        } finally {
            AudioCacheService.registerCache("audio_cache.dat", null);
            copy.delete();
        }
        assertEquals("Playing", states().get(states().size() - 1));
        assertFalse(service.isStreaming());
    }

    /**
     * Playback states in the order they were broadcast.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (String event : events) {
            if (event.startsWith("STATE_CHANGED ")) {
                states.add(event.substring("STATE_CHANGED ".length()));
            }
        }
        return states;
    }
}
