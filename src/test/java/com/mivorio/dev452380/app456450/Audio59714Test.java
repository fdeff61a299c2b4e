/*
 * Each test gets a new AppHost in startHost and hands it back in close, along with station, which
 * only the network tests set. open launches Audio59714 through the host and waits until the list
 * shows rows. The tests then tap rows, controls and menus and check both the screen's views and
 * the AudioService state. Time moves only through the main looper's clock, so track ends and
 * blinking are driven by idleFor.
 */
package com.mivorio.dev452380.app456450;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import station.StationServer;

/** The playlist screen Audio59714, used as a user does through the test host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class Audio59714Test {
    private AppHost host;
    /**
     * Reassigned by open; after a recreate the tests read controller.get() into screen again.
     */
    private ActivityController<Audio59714> controller;
    private Audio59714 screen;
    /**
     * Null unless a test starts the station; the host stops it only when it is set.
     */
    private StationServer station;

    @Before
    public void startHost() {
        host = new AppHost();
    }

    @After
    public void close() {
        host.close(station);
    }

    private void open() {
        controller = host.launch(Audio59714.class);
        screen = controller.get();
        // The list may fill after launch, so this waits until the RecyclerView has laid out a
        // child.
        host.waitFor(() -> host.rows().getChildCount() > 0);
    }

    @Test
    public void opensWithItsListExpandedOrLoadedAndRefreshExpandsItAgain() throws Exception {
        open();
        assertEquals("Playlist 1", screen.getSupportActionBar().getTitle());
        // Six rows after expansion: the bundled tones come first, the station files after them,
        // and the live stream last, at row 5.
        assertEquals(6, host.rows().getAdapter().getItemCount());
        assertEquals("Bundled tone 1", host.rowText(0, R.id.row_title));
        assertEquals("Station live stream", host.rowText(5, R.id.row_title));
        assertEquals("No track", host.text(R.id.track_title));

        // The expanded list was saved; the next start loads that saved list as it is.
        controller.pause().stop().destroy();
        // Destroying the screen saves its list, and settle lets that finish, so the file exists
        // before it is edited.
        host.settle();
        File saved = host.app.getFileStreamPath("Audio59714_playlist.json");
        // The edit proves that the next open loads the saved file as it is instead of expanding
        // the list again.
        Files.writeString(saved.toPath(), Files.readString(saved.toPath()).replace("Bundled tone 1", "Edited tone"));
        open();
        assertEquals("Edited tone", host.rowText(0, R.id.row_title));

        MenuItem refresh = host.menu().findItem(R.id.refresh);
        host.menu().performIdentifierAction(R.id.refresh, 0);
        // The refresh item's action view stays expanded while the refresh runs and collapses when
        // it is done.
        assertTrue(refresh.isActionViewExpanded());
        host.waitFor(() -> !refresh.isActionViewExpanded());
        // The refresh rebuilds the list, so the edited title is replaced again.
        assertEquals("Bundled tone 1", host.rowText(0, R.id.row_title));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() {
        open();
        AudioService service = host.service(AudioService.class);
        host.tap(host.row(1));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Bundled tone 2", host.text(R.id.track_title));
        // The total time comes from the host's fixed 3000 ms track length.
        assertEquals("0:03", host.text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        host.tap(host.row(0));
        assertEquals("Bundled tone 1", host.text(R.id.track_title));

        host.tap(R.id.next);
        // next and prev move the service's current index by one: from 0 to 1 and back.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Bundled tone 2", host.text(R.id.track_title));
        host.tap(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Bundled tone 1", host.text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        // 2000 ms shows as "0:02", because the formatter truncates to whole seconds.
        host.seekTo(2000);
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", host.text(R.id.time_current));

        // While paused the current time blinks; playing again stops it.
        host.tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        Set<Integer> seen = new HashSet<>();
        // Three samples 500 ms apart; comparing them as a set ignores order and count, so the
        // check holds in whatever phase the blink starts.
        for (int i = 0; i < 3; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(time.getVisibility());
        }
        assertEquals(Set.of(View.VISIBLE, View.INVISIBLE), seen);
        host.tap(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void anotherListPlayingLeavesTheControlsAlone() {
        open();
        AudioService service = host.service(AudioService.class);
        // A separate playlist from the same asset folder is given to the service and started by
        // its play action, so the service plays a list that is not the screen's.
        Playlist other = new Playlist.PlaylistExpander("Other", "Audio59714/playlist_0").expand(
                new String[] {"tone1.wav"}, new String[] {"Other tone"}, new String[] {""}, new String[] {"ASSET"}).build();
        service.setPlaylist(other);
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class));
        host.settle();
        assertEquals("Other tone", service.getNowPlayingText());
        // The screen ignores updates about another playlist: its title, play button and disabled
        // seek bar stay as before.
        assertEquals("No track", host.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());

        // Next only moves the screen's own selection.
        host.tap(R.id.next);
        // The service keeps the other playlist and keeps playing it.
        assertEquals(other, service.getPlaylist());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("No track", host.text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatSwitchFromIndicatorsAndMenuAndAreRemembered() {
        open();
        AudioService service = host.service(AudioService.class);
        host.tap(host.row(0));
        host.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        host.tap(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // The service repeats the track when it ends.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3500));
        host.settle();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        host.choose(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        host.choose(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        // The indicators cycle the modes: shuffle goes from off to on, and repeat goes from all
        // tracks to off.
        host.tap(R.id.indicator_shuffle);
        host.tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        controller.pause().stop().destroy();
        // The modes survive destroying the screen: the reopened menu shows them checked, and the
        // service holds them.
        open();
        assertTrue(host.menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(host.menu().findItem(R.id.repeat_mode_off).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void theOptionsMenuSharesStopsAndGoesToTheCurrentTrack() {
        open();
        AudioService service = host.service(AudioService.class);
        host.tap(host.row(0));
        host.choose(R.id.share);
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Bundled tone 1", share.getStringExtra(Intent.EXTRA_TEXT));

        // Row 2 is Station file 1; stopping resets the current time to 0:00.
        host.tap(host.row(2));
        host.choose(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("0:00", host.text(R.id.time_current));
        // Stopped, the share names the screen's current track, with the station address.
        host.choose(R.id.share);
        assertEquals("Listening to Station file 1 http://localhost:8652/files/track1.wav",
                shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        host.choose(R.id.goto_current_track);
        // With playback stopped, going to the current track only shows a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theContextMenuShowsTrackInfoAndShares() throws Exception {
        // The station server answers row 5's live stream lookup.
        station = AppHost.startStation();
        open();
        host.chooseFromRowMenu(0, "Track info");
        Dialog info = host.infoDialog();
        assertEquals("Bundled tone 1", host.text(info, R.id.title_text));
        assertEquals("A short tone bundled with the app", host.text(info, R.id.description_text));
        // Null because the status view stays hidden for a bundled tone.
        assertNull(host.text(info, R.id.shoutcast_text));
        host.ok(info);

        host.chooseFromRowMenu(5, "Track info");
        // A progress dialog shows while the lookup runs; infoDialog waits until the AppCompat info
        // dialog replaces it.
        assertEquals("Getting track info…", shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        info = host.infoDialog();
        // The dialog joins its lines with the system line separator.
        String brk = System.lineSeparator();
        assertEquals("Station live stream" + brk + brk + "Stand-in Station - 440 Hz tone", host.text(info, R.id.title_text));
        // The listener counts vary from run to run, so only the start and end of the status text
        // are checked.
        assertTrue(host.text(info, R.id.shoutcast_text).startsWith("Station is online" + brk + "Listeners: "));
        assertTrue(host.text(info, R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
        host.ok(info);

        host.chooseFromRowMenu(3, "Share");
        assertEquals("Listening to Station file 2 http://localhost:8652/files/track2.wav",
                shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsSoundsAfterTheSettingsAndStorageStepsAndRefusesWhatItCannotSet() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        // Write-settings is refused and the storage rationale is due, so the screen has to go
        // through the settings page and then a reason dialog.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        open();

        // The settings page first, then the storage permission with its reason.
        host.chooseFromRowMenu(1, "Set as notification sound");
        host.ok(ShadowDialog.getLatestDialog());
        host.answerWriteSettings(Activity.RESULT_OK);
        AlertDialog reason = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To set sounds, allow this app to save files to storage.",
                ((TextView) reason.findViewById(android.R.id.message)).getText().toString());
        host.ok(reason);
        host.grantStoragePermission();
        host.settle();
        // The notification sound must be a byte-for-byte copy of row 1's asset.
        host.assertSound(RingtoneManager.TYPE_NOTIFICATION, "Audio59714/playlist_0/tone2.wav");

        // Both granted, another row becomes the alarm at once.
        host.chooseFromRowMenu(0, "Set as alarm sound");
        // With both permissions already held, no dialog shows; settle lets the copy finish.
        host.settle();
        host.assertSound(RingtoneManager.TYPE_ALARM, "Audio59714/playlist_0/tone1.wav");

        host.chooseFromRowMenu(5, "Set as ringtone");
        assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed the screen refuses with a toast, and the ringtone stays unset.
        host.chooseFromRowMenu(0, "Set as ringtone");
        assertEquals("Unable to set the ringtone: no storage is available", ShadowToast.getTextOfLatestToast());
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void comingBackBringsTheDownloadCacheInLineWithItsFilesAndThePlayback() {
        open();
        host.tap(host.row(0));
        AudioCacheService cache = host.service(AudioCacheService.class);
        String gone = "http://localhost:8652/files/track1.wav";
        // The remote file is marked complete although nothing was downloaded, so on return the
        // cache must set it back to not downloaded; tone1.wav must show as PLAYING because row 0
        // plays.
        cache.setComplete(gone, true);
        controller.pause().stop().restart().resume();
        host.waitFor(() -> !cache.getCacheItem(gone).downloaded
                && cache.getCacheItem("tone1.wav").state == CacheItem.CacheState.PLAYING);
    }

    @Test
    public void leavingBeforeTheServicesAnswerUnbindsThem() {
        // Built without the launcher intent and stopped before any settle, so neither service has
        // answered yet; no bound connection may remain.
        ActivityController<Audio59714> leaving = Robolectric.buildActivity(Audio59714.class).create().start();
        leaving.stop();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        leaving.destroy();
    }

    @Test
    public void turningTheDeviceBringsBackTheInfoDialogTheLookupTheStatusAndThePosition() {
        open();
        host.tap(host.row(1));
        host.chooseFromRowMenu(0, "Track info");
        host.infoDialog();
        ((LinearLayoutManager) host.rows().getLayoutManager()).scrollToPositionWithOffset(2, 0);
        // Row 2 is scrolled to the top before the recreate, and the 50 ms idle lets the layout
        // run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));

        controller.recreate();
        screen = controller.get();
        host.waitFor(() -> host.rows().getChildCount() > 0);
        // After the recreate the info dialog, the playing track and the scroll position all come
        // back.
        assertEquals("Bundled tone 1", host.text(host.infoDialog(), R.id.title_text));
        assertEquals("Bundled tone 2", host.text(R.id.track_title));
        assertEquals(2, ((LinearLayoutManager) host.rows().getLayoutManager()).findFirstCompletelyVisibleItemPosition());

        // A lookup still running when the device turns runs again and shows its result.
        host.ok(host.infoDialog());
        host.chooseFromRowMenu(1, "Track info");
        // The recreate comes before any settle, so the lookup is still running; its dialog must
        // still show afterwards.
        controller.recreate();
        screen = controller.get();
        assertEquals("Bundled tone 2", host.text(host.infoDialog(), R.id.title_text));
    }
}
