/*
 * Robolectric tests drive the Audio59722 screen through the shared AppHost fixture, covering the
 * list, the player controls, the modes, the menus, track info, sound setting, cache sync and
 * rotation. A fresh AppHost and a freshly launched screen are made before every test, and the
 * station field is handed to host.close after every test, whether or not the test started a
 * station. Most steps act through host helpers such as tap, choose and settle, and then check the
 * visible views, the AudioService that host.audio returns, or the shadow toast and dialog records.
 * Tests that relaunch or rotate must reassign screen and controller, because later helper calls
 * and assertions work on the new instance.
 */
package com.mivorio.dev452380.app456450;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import station.StationServer;

/**
 * The ManagedDialogs shadow named here applies to every test in the class, alongside Robolectric's
 * own shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class Audio59722Test {
    /**
     * One fixture per test, used by every step to launch screens, find views and reach services.
     */
    private AppHost host;
    /**
     * Kept so that tests can drive the lifecycle directly, through pause, stop, destroy or
     * restart, and relaunch afterwards.
     */
    private ActivityController<Audio59722> controller;
    private Audio59722 screen;
    /**
     * Stays null unless a test starts a station, and close passes it on either way.
     */
    private StationServer station;

    @Before
    public void open() {
        host = new AppHost();
        // Each test starts from a first launch, so the playlist is expanded and saved anew in
        // every test.
        controller = host.launch(Audio59722.class);
        screen = controller.get();
    }

    @After
    public void close() {
        // Called with null in most tests, because only the track-info test assigns station.
        host.close(station);
    }

    @Test
    public void opensWithItsTitleAndExpandedRowsAndRefreshShowsProgress() {
        assertEquals("Playlist 6", screen.getSupportActionBar().getTitle());
        // Six rows: rows 0 and 1 are bundled tones, rows 2 to 4 are station files and row 5 is the
        // live stream, as the later tests rely on.
        assertEquals(6, host.rows().getAdapter().getItemCount());
        assertEquals("Bundled tone 1", host.rowText(0, R.id.row_title));
        assertEquals("Station live stream", host.rowText(5, R.id.row_title));
        // No saved list existed: the manager expanded the arrays and saved them.
        assertEquals(PlaylistStatus.SAVED, Audio59722_PlaylistManager.readStatus(screen));
        // The saved list is a file in the app's private file area, named after the screen.
        assertTrue(screen.getFileStreamPath("Audio59722_playlist.json").exists());

        // The refresh item's action view stays expanded while the list is being expanded again,
        // and it collapses only once settle has run the queued work.
        host.menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(host.menu().findItem(R.id.refresh).isActionViewExpanded());
        host.settle();
        assertFalse(host.menu().findItem(R.id.refresh).isActionViewExpanded());
        // Refresh replaces the list instead of adding to it, so the count stays at six.
        assertEquals(6, host.rows().getAdapter().getItemCount());
    }

    @Test
    public void rowsAndButtonsPlayPauseSeekAndStepThroughTracks() {
        // Row 2 is the first station file. host.playing reports the service's state and title in
        // one string.
        host.tap(host.row(2));
        assertEquals("Playing Station file 1", host.playing());
        assertEquals("Station file 1", host.text(R.id.track_title));
        // The total time comes from the 3000 ms length: 3000 ms is 3 s, shown as 0:03, and the
        // seek bar maximum below has the same value.
        assertEquals("0:03", host.text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        host.seekTo(2000);
        assertEquals("0:02", host.text(R.id.time_current));
        // The check is at least 2000 and not exactly 2000, because playback may move on after the
        // seek.
        assertTrue(host.audio().getCurrentPosition() >= 2000);

        host.tap(R.id.pause);
        assertEquals("Paused Station file 1", host.playing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The current time blinks while paused.
        View time = screen.findViewById(R.id.time_current);
        // The visibility is sampled before and after one second of main-looper time, so a blink
        // that is still running must have flipped it.
        int before = time.getVisibility();
        shadowOf(screen.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(before != time.getVisibility());

        host.tap(R.id.play);
        assertEquals("Playing Station file 1", host.playing());
        // Resuming play shows the time again, whichever blink phase it was in.
        assertEquals(View.VISIBLE, time.getVisibility());
        host.tap(R.id.next);
        assertEquals("Playing Station file 2", host.playing());
        assertEquals("Station file 2", host.text(R.id.track_title));
        // Two steps back from row 3 go through row 2 and land on row 1, Bundled tone 2.
        host.tap(R.id.prev);
        host.tap(R.id.prev);
        assertEquals("Playing Bundled tone 2", host.playing());
    }

    @Test
    public void controlsFollowOnlyThisScreensList() {
        // A one-track list built from another screen's asset folder, with a null description and
        // the ASSET source type, is put into the service as if another screen had started it.
        Playlist other = new Playlist.PlaylistExpander("Other", "Audio59714/playlist_0")
                .expand(new String[] {"tone1.wav"}, new String[] {"Other tone"}, new String[1], new String[] {"ASSET"}).build();
        host.audio().setPlaylist(other);
        // The play intent is sent straight to onStartCommand with track index 0 and start id 1,
        // bypassing this screen entirely.
        host.audio().onStartCommand(new Intent(host.audio().getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
        host.settle();
        assertEquals("Playing Other tone", host.playing());
        // The screen shows no current track and the play button, because the service's list is not
        // this screen's list.
        assertEquals("No track", host.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Next only moves this screen's cursor; the other list plays on.
        host.tap(R.id.next);
        assertEquals("Playing Other tone", host.playing());

        // Tapping one of this screen's rows takes the service back to this screen's list.
        host.tap(host.row(1));
        assertEquals("Playing Bundled tone 2", host.playing());
        assertEquals("Bundled tone 2", host.text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatSwitchTheServiceAndAreRemembered() {
        // A row is played first, so the service holds this screen's list when the modes are
        // switched.
        host.tap(host.row(0));
        host.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio().getPlaylist().shuffleMode);
        // Starting from repeat off, one tap turns on repeat of the current track.
        host.tap(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio().getRepeatMode());

        // The same modes can also be set through the options menu.
        host.choose(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio().getRepeatMode());
        host.choose(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio().getPlaylist().shuffleMode);

        // The screen is destroyed and launched again on the same host, so the modes that were
        // remembered, and not any in-memory state, must restore the checked menu items.
        controller.pause().stop().destroy();
        controller = host.launch(Audio59722.class);
        screen = controller.get();
        Menu options = host.checkedMenu();
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
        // From repeat all, one tap wraps around to repeat off.
        host.tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, host.audio().getRepeatMode());
    }

    @Test
    public void optionsMenuSharesStopsAndFindsNoCurrentTrack() {
        // With nothing played yet, the shared text is a generic label without an address.
        host.choose(R.id.share);
        assertEquals("Listening to Mivorio Audio", host.sharedText());
        host.choose(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        host.tap(host.row(3));
        host.choose(R.id.share);
        // For a station file, the track's address follows its title in the shared text.
        assertEquals("Listening to Station file 2 http://localhost:8652/files/track2.wav", host.sharedText());
        host.choose(R.id.stop);
        assertTrue(host.audio().isStopped());
        // After a stop the play button shows again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void contextMenuShowsTrackInfoOfStreamsAndFilesOrTheFailure() throws Exception {
        // Started in this test only, and kept in the field so that close receives it.
        station = AppHost.startStation();
        // Row 5 is the live stream, so the lookup asks the station for its status.
        host.choose(5, "Track info");
        Dialog info = host.infoDialog();
        // The progress dialog showed while the station was asked.
        assertFalse(((ProgressDialog) ShadowDialog.getShownDialogs().get(1)).isShowing());
        // For the stream, the station's name follows the track title after a blank line.
        assertEquals("Station live stream\n\nStand-in Station - 440 Hz tone", host.text(info, R.id.title_text));
        assertTrue(host.text(info, R.id.shoutcast_text).startsWith("Station is online\nListeners: "));
        assertTrue(host.text(info, R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
        assertEquals("The station live stream", host.text(info, R.id.description_text));
        info.dismiss();

        host.choose(0, "Track info");
        info = host.infoDialog();
        assertEquals("Bundled tone 1", host.text(info, R.id.title_text));
        // A bundled file has no station status, so that text is null.
        assertNull(host.text(info, R.id.shoutcast_text));
        assertEquals("A short tone bundled with the app", host.text(info, R.id.description_text));
        info.dismiss();

        // A track that cannot be read gives the failure toast and no dialog.
        String uri = "http://localhost:8652/files/track1.wav";
        // Registering an exception for the file's data source makes the metadata read fail for row
        // 2.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri), new IllegalArgumentException());
        host.choose(2, "Track info");
        Dialog lookup = ShadowDialog.getLatestDialog();
        assertTrue(lookup instanceof ProgressDialog);
        // The lookup runs off the main thread, so the test polls until the progress dialog closes
        // and only then reads the toast.
        host.waitFor(() -> !lookup.isShowing());
        assertEquals("Failure -2: " + uri, ShadowToast.getTextOfLatestToast());
        // info still refers to the bundled tone's dialog, which was dismissed earlier, so no new
        // info dialog replaced it.
        assertFalse(info.isShowing());
    }

    @Test
    public void aStatusPageThatIsNoStatusLineGivesEmptyInfoOnceThenOnlyAToast() throws Exception {
        // The server takes the station's port, so the stream lookup reaches this page instead of a
        // station.
        HttpServer page = AppHost.serverOnStationPort();
        // The answer is a 200 response whose body is plain text and not a status line.
        page.createContext("/7.html", exchange -> {
            byte[] body = "Invalid resource".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        try {
            // The first lookup still opens the info dialog, but with the title only and no status
            // text.
            host.choose(5, "Track info");
            Dialog info = host.infoDialog();
            assertEquals("Station live stream", host.text(info, R.id.title_text));
            assertNull(host.text(info, R.id.shoutcast_text));
            host.ok(info);

            // Asking again for the same row gives no dialog, only a toast that lists the known
            // fields, empty ones included.
            host.choose(5, "Track info");
            Dialog lookup = ShadowDialog.getLatestDialog();
            host.waitFor(() -> !lookup.isShowing());
            assertEquals("Title: Station live stream, Artist: , Album: , Year: , Description: The station live stream",
                    ShadowToast.getTextOfLatestToast());
            assertFalse(info.isShowing());
        } finally {
            // Stopping in finally frees the port even when an assertion fails, so later tests can
            // start a station.
            page.stop(0);
        }
    }

    @Test
    public void contextMenuSetsSoundsThroughThePermissionSteps() {
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        // Write settings is marked as refused, and storage as removed, so setting a sound must go
        // through every permission step before it fails on storage.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.choose(0, "Set as ringtone");
        // The sequence is: confirm the explanation dialog, answer the settings screen, grant
        // storage, and then the storage check fails.
        host.ok(ShadowDialog.getLatestDialog());
        host.answerWriteSettings(Activity.RESULT_OK);
        host.grantStoragePermission();
        assertEquals("Unable to set the ringtone: no storage is available", ShadowToast.getTextOfLatestToast());

        // With storage mounted and both permissions already given, the sound is set without any
        // prompt.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.choose(0, "Set as ringtone");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        host.choose(1, "Set as alarm sound");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        host.choose(5, "Set as notification sound");
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        // A refused live stream leaves the notification sound unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void contextMenuSharesATrack() {
        host.choose(0, "Share");
        // A bundled tone is shared by title alone, while a station file, row 4, also carries its
        // address.
        assertEquals("Listening to Bundled tone 1", host.sharedText());
        host.choose(4, "Share");
        assertEquals("Listening to Station file 3 http://localhost:8652/files/track3.wav", host.sharedText());
    }

    @Test
    public void theCacheSyncStopsAStalePlayingEntryWhenTheScreenComesBack() {
        // The cache is set to mark a track as playing while nothing plays, so the sync on return
        // must correct it.
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = "http://localhost:8652/files/track1.wav";
        cache.setState(uri, CacheItem.CacheState.PLAYING);
        assertEquals(CacheItem.CacheState.PLAYING, cache.getCacheItem(uri).state);
        // Stopping and restarting the screen triggers the sync, which runs asynchronously, so the
        // test waits for the STOPPED state.
        controller.pause().stop().restart().start().resume();
        host.waitFor(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.STOPPED);
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void turningTheDeviceKeepsInfoDialogPendingLookupStatusAndPosition() throws Exception {
        host.tap(host.row(1));
        LinearLayoutManager layout = (LinearLayoutManager) host.rows().getLayoutManager();
        // Row 4 is put at the top, so after the turn the first fully visible row must be 4 again.
        layout.scrollToPositionWithOffset(4, 0);
        host.settle();
        host.choose(4, "Track info");
        Dialog before = host.infoDialog();
        // rotate returns the new screen, which rebuilds the info dialog as a new object with the
        // same track.
        screen = host.rotate();
        Dialog info = host.infoDialog();
        assertNotSame(before, info);
        assertEquals("Station file 3", host.text(info, R.id.title_text));
        // The player area still shows the track that row 1 started before the turn.
        assertEquals("Bundled tone 2", host.text(R.id.track_title));
        layout = (LinearLayoutManager) host.rows().getLayoutManager();
        assertEquals(4, layout.findFirstCompletelyVisibleItemPosition());
        host.ok(info);

        // A lookup that the turn interrupts is asked again by the new screen, before its list is back.
        host.chooseFromRowMenu(1, "Track info");
        screen = host.rotate();
        info = host.infoDialog();
        assertEquals("Bundled tone 2", host.text(info, R.id.title_text));
        // Only one dialog is showing, so the repeated lookup does not stack a second dialog on the
        // first.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    }
}
