/*
 * Drives the Audio59716 playlist screen through Robolectric the way a user would. AppHost launches
 * a fresh activity before each test and is closed after it, along with the station server when a
 * test started one. Each test taps rows and controls, picks menu or row-menu items, or feeds
 * metadata, executors and permission answers to Robolectric shadows. It then checks visible text,
 * dialogs, toasts and the audio service reached through host.audio(). ManagedDialogs is installed
 * as a dialog shadow for every test in the class.
 */
package com.mivorio.dev452380.app456450;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.LinearLayoutManager;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import station.StationServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class Audio59716Test {
    /**
     * Created anew for every test, so launches, menus and dialogs from one test never carry into
     * the next.
     */
    private AppHost host;
    /**
     * Tests that recreate the screen replace this controller, and must reassign screen from it at
     * the same time.
     */
    private ActivityController<Audio59716> controller;
    /**
     * The live activity the assertions read. A rotation hands back a new instance, which must
     * replace this one before any further check.
     */
    private Audio59716 screen;
    /**
     * Stays null unless a test starts the station server; close passes it to the host either way.
     */
    private StationServer station;

    /**
     * Runs before each test. It launches Audio59716 and keeps the activity instance every
     * assertion reads from.
     */
    @Before
    public void open() {
        host = new AppHost();
        controller = host.launch(Audio59716.class);
        screen = controller.get();
    }

    /**
     * Runs after each test, failed ones included, so a started station is always handed back to
     * the host.
     */
    @After
    public void close() {
        host.close(station);
    }

    @Test
    public void opensWithItsTitleAndExpandedRowsAndRefreshShowsProgress() {
        assertEquals("Playlist 2", screen.getSupportActionBar().getTitle());
        assertEquals(6, host.rows().getAdapter().getItemCount());
        assertEquals("Bundled tone 1", host.rowText(0, R.id.row_title));
        assertEquals("Station live stream", host.rowText(5, R.id.row_title));
        // No saved list existed: the manager expanded the arrays and saved them.
        assertEquals(PlaylistStatus.SAVED, Audio59716_PlaylistManager.readStatus(screen));
        // The saved list is a file in the app's private files directory, named after the screen
        // class.
        assertTrue(screen.getFileStreamPath("Audio59716_playlist.json").exists());

        host.menu().performIdentifierAction(R.id.refresh, 0);
        // Checked before settle, because the action view stays expanded only while the refresh is
        // still pending.
        assertTrue(host.menu().findItem(R.id.refresh).isActionViewExpanded());
        host.settle();
        assertFalse(host.menu().findItem(R.id.refresh).isActionViewExpanded());
        // Refresh expands the same arrays again, so the count stays at six rather than doubling.
        assertEquals(6, host.rows().getAdapter().getItemCount());
    }

    @Test
    public void rowsAndButtonsPlayPauseAndStepThroughTracks() {
        // Row 1 is the second bundled tone. Tapping a row starts it and swaps the play button for
        // pause.
        host.tap(host.row(1));
        assertEquals("Playing Bundled tone 2", host.playing());
        assertEquals("Bundled tone 2", host.text(R.id.track_title));
        // Durations are shown as minutes and seconds, so a three-second tone reads 0:03.
        assertEquals("0:03", host.text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // Prev from index 1 lands on index 0, and next returns to index 1: both step by one in
        // list order.
        host.tap(R.id.prev);
        assertEquals("Playing Bundled tone 1", host.playing());
        assertEquals("Bundled tone 1", host.text(R.id.track_title));
        host.tap(R.id.next);
        assertEquals("Playing Bundled tone 2", host.playing());

        host.tap(R.id.pause);
        assertEquals("Paused Bundled tone 2", host.playing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused the current time blinks.
        View time = screen.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        // Main-looper time moves only when the test idles it. Half a second lets the blink toggle
        // fire, so the visibility must differ from the sampled value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown != time.getVisibility());

        host.tap(R.id.play);
        assertEquals("Playing Bundled tone 2", host.playing());
        // Resuming ends the blink and leaves the time visible, whichever phase it was in.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void theSeekBarAndTimesFollowAndMoveThePosition() {
        host.tap(host.row(0));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek bar's maximum is the track duration in milliseconds: 3000 ms, shown as 0:03.
        assertEquals(3000, seekBar.getMax());
        assertEquals("0:03", host.text(R.id.time_total));
        // Idling exactly 1000 ms of looper time advances the shown position to 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", host.text(R.id.time_current));
        // A seek to 2000 ms moves the service position and updates the label to 0:02.
        host.seekTo(2000);
        assertEquals(2000, host.audio().getCurrentPosition());
        assertEquals("0:02", host.text(R.id.time_current));
    }

    @Test
    public void theControlsIgnoreAnotherListThatThePlayerPlays() {
        // Builds a one-track list under another folder and title. Its description array holds a
        // single null entry.
        Playlist other = new Playlist.PlaylistExpander("Another screen", "Audio59716/playlist_1")
                .expand(new String[] {"tone1.wav"}, new String[] {"Elsewhere"}, new String[1], new String[] {"ASSET"})
                .build();
        host.audio().setPlaylist(other);
        // Playback starts through the service's play action, without going through this screen.
        screen.startService(new Intent(host.audio().getPlayAction(), null, screen, AudioService.class));
        host.settle();
        assertEquals("Playing Elsewhere", host.playing());
        // The playing list is not this screen's, so the track title falls back to "No track" and
        // seeking is disabled.
        assertEquals("No track", host.text(R.id.track_title));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());

        // Next only moves this screen's selection; the player goes on.
        host.tap(R.id.next);
        assertEquals("Playing Elsewhere", host.playing());
        assertEquals(View.VISIBLE, host.row(0).findViewById(R.id.row_current).getVisibility());
    }

    @Test
    public void shuffleAndRepeatSwitchFromIndicatorsAndMenuAndAreRemembered() {
        // Each indicator tap changes a mode and announces it in a toast. From the default, repeat
        // goes to ONE_TRACK on the first tap and ALL_TRACKS on the second.
        host.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio().getPlaylist().shuffleMode);
        host.tap(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio().getRepeatMode());
        host.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio().getRepeatMode());

        // The menu's radio items set the same modes directly, overriding what the indicators
        // chose.
        host.choose(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio().getRepeatMode());
        host.choose(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio().getPlaylist().shuffleMode);

        // Destroying and relaunching checks that the modes were saved. The new screen checks the
        // matching items, and its playlist carries ONE_TRACK.
        controller.pause().stop().destroy();
        controller = host.launch(Audio59716.class);
        screen = controller.get();
        assertTrue(host.menu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(host.menu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio().getPlaylist().repeatMode);
    }

    @Test
    public void theMenuSharesStopsAndLooksForTheCurrentTrack() {
        // Sharing uses the title of the track currently playing.
        host.tap(host.row(1));
        host.choose(R.id.share);
        assertEquals("Listening to Bundled tone 2", host.sharedText());

        // Stop empties the track title instead of showing "No track", and shows play again.
        host.choose(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio().getPlaybackState());
        assertEquals("", host.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // After stop nothing is playing, so going to the current track only shows a toast.
        host.choose(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsAFilesTagsOrItsPlaylistTitle() {
        // Tags are registered for the data source the retriever receives for row 2's URL, and the
        // info dialog reads them from there.
        DataSource file1 = DataSource.toDataSource("http://localhost:8652/files/track1.wav");
        ShadowMediaMetadataRetriever.addMetadata(file1, METADATA_KEY_TITLE, "Track 1");
        ShadowMediaMetadataRetriever.addMetadata(file1, METADATA_KEY_ARTIST, "Stand-in Station");
        ShadowMediaMetadataRetriever.addMetadata(file1, METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(file1, METADATA_KEY_YEAR, "2024");
        host.choose(2, "Track info");
        // A progress dialog is shown while the lookup runs, before the info dialog replaces it.
        assertTrue(ShadowDialog.getShownDialogs().get(1) instanceof ProgressDialog);
        Dialog info = host.infoDialog();
        assertEquals("Track 1", host.dialogText(info, R.id.title_text));
        assertEquals("Stand-in Station", host.dialogText(info, R.id.artist_text));
        assertEquals("2024", host.dialogText(info, R.id.year_text));
        // The description comes from the playlist, not from the file's tags.
        assertEquals("A tone file on the station", host.dialogText(info, R.id.description_text));
        info.dismiss();

        // A file that cannot be read shows the playlist's title and hides the tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8652/files/track2.wav"),
                new IllegalArgumentException());
        host.choose(3, "Track info");
        info = host.infoDialog();
        // "Station file 2" is row 3's title in the list.
        assertEquals("Station file 2", host.dialogText(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationStatus() throws Exception {
        // The live stream row needs the station running, and keeping it in the field lets close
        // handle it.
        station = AppHost.startStation();
        host.choose(5, "Track info");
        Dialog info = host.infoDialog();
        // endsWith is used because the row's own title comes first in this text.
        assertTrue(host.dialogText(info, R.id.title_text).endsWith("Stand-in Station - 440 Hz tone"));
        assertTrue(host.dialogText(info, R.id.shoutcast_text).contains("64"));
    }

    @Test
    public void soundsAreSetAfterThePermissionStepsAndMistakesAreRefused() {
        // Storage is mounted, but the settings right is refused, so setting a sound must pass
        // through the system settings screen first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        host.choose(0, "Set as ringtone");
        // The user is sent to the system screen, allows the change there and comes back.
        host.ok(ShadowDialog.getLatestDialog());
        // The result is RESULT_CANCELED even though the right was allowed, so the screen goes on
        // regardless of the result code.
        host.answerWriteSettings(Activity.RESULT_CANCELED);
        // Then storage is asked for, and granted.
        host.grantStoragePermission();
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        host.choose(1, "Set as notification sound");
        // Storage and the settings right are already granted, so the notification sound is set
        // without further steps.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        host.choose(5, "Set as alarm sound");
        // Row 5 is the live stream. It is refused outright, so no alarm URI exists afterwards.
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, a bundled row is refused with a message of its own.
        host.choose(1, "Set as alarm sound");
        assertEquals("Unable to set the alarm sound: no storage is available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theContextMenuSharesATrack() {
        // Station rows add their URL after the title when shared.
        host.choose(4, "Share");
        assertEquals("Listening to Station file 3 http://localhost:8652/files/track3.wav", host.sharedText());
    }

    @Test
    public void comingBackToTheScreenSyncsTheDownloadCache() {
        String url = "http://localhost:8652/files/track1.wav";
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Points the entry at a cache file that does not exist while marking it downloaded.
        cache.setFilePath(url, new File(screen.getCacheDir(), "deleted.wav").getPath());
        cache.setDownloaded(url, true);
        // Restarting and resuming the activity is what runs the sync when returning to the screen.
        controller.pause().stop().restart().resume();
        // The copy is gone, so the entry no longer counts as downloaded.
        host.waitFor(() -> !cache.isDownloaded(url));
        // Runs only after the wait succeeds; a failed wait throws before reaching it.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    @Test
    public void turningTheDeviceKeepsTheInfoDialogTheStatusAndTheListPosition() {
        // Row 1 is selected and its info dialog opened before the turn. The list is then scrolled
        // so row 3 is first.
        host.tap(host.row(1));
        host.choose(1, "Track info");
        assertEquals("Bundled tone 2", host.dialogText(host.infoDialog(), R.id.title_text));
        ((LinearLayoutManager) host.rows().getLayoutManager()).scrollToPositionWithOffset(3, 0);
        host.settle();

        screen = host.rotate();
        assertEquals("Bundled tone 2", host.text(R.id.track_title));
        Dialog info = host.infoDialog();
        assertEquals("Bundled tone 2", host.dialogText(info, R.id.title_text));
        // The description shows the rebuilt dialog still holds the same track's playlist data.
        assertEquals("The same tone an octave higher", host.dialogText(info, R.id.description_text));
        assertEquals(3, ((LinearLayoutManager) host.rows().getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void turningTheDeviceDuringALookupLooksAgainInTheNewScreen() {
        // The decoder finds these tags in the bundled tone, whichever descriptor opens it.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "bundled tone");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled tone"), METADATA_KEY_TITLE, "Tone 1");
        List<Runnable> background = new ArrayList<>();
        // Background tasks are collected instead of run, so the lookup is still pending when the
        // device turns.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        host.choose(0, "Track info");
        // The new screen's spinner comes back and asks again before its list is loaded.
        screen = host.rotate();
        // The normal executor is restored before the held tasks run, so any work they queue
        // executes as usual.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // This runs the lookups of both the old and the new screen.
        background.forEach(Runnable::run);
        host.settle();
        Dialog info = host.infoDialog();
        assertEquals("Tone 1", host.dialogText(info, R.id.title_text));
        assertEquals("A short tone bundled with the app", host.dialogText(info, R.id.description_text));
        // Only the new screen shows the result; the old screen's lookup was dropped.
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog instanceof android.support.v7.app.AlertDialog).count());
    }
}
