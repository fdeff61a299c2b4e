/*
 * Checks the Audio59721 playlist screen through an AppHost under Robolectric, with dialogs
 * shadowed by ManagedDialogs. Several steps are driven directly rather than through host helpers:
 * the main looper clock, real touch events on the seek bar, a captured AsyncTask executor, and
 * qualifier changes with controller.recreate(). open() launches the activity and only waits for
 * the adapter, so tests read rows through host.rows(); a test may call open() again to relaunch on
 * the same host. turn() and host.rotate() both replace the activity, so screen must be reassigned
 * after either.
 */
package com.mivorio.dev452380.app456450;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class Audio59721Test {
    private AppHost host;
    private ActivityController<Audio59721> controller;
    private Audio59721 screen;
    private StationServer station;

    @Before
    public void open() {
        // JUnit makes a new instance per test, so host is null on the first call; the guard keeps
        // the same host and its services when a test calls open() itself to relaunch.
        if (host == null) {
            host = new AppHost();
        }
        controller = host.launch(Audio59721.class);
        screen = controller.get();
        host.waitFor(() -> host.rows().getAdapter() != null);
    }

    @After
    public void close() {
        host.close(station);
    }

    @Test
    public void opensWithItsRowsExpandedAndSavedThenLoadsTheSavedListAndRefreshReexpands() throws Exception {
        assertEquals("Playlist 5", screen.getSupportActionBar().getTitle());
        assertEquals(6, host.rows().getAdapter().getItemCount());
        assertEquals("Bundled tone 1", host.rowText(0, R.id.row_title));
        assertEquals("The station live stream", host.rowText(5, R.id.row_description));

        // Closed and opened again within a day: the manager loads the saved list.
        controller.pause().stop().destroy();
        host.settle();
        // The saved list is edited after destroy so that the relaunch shows "Saved tone 2" only if
        // the list is read back from this file.
        File saved = screen.getFileStreamPath("Audio59721_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("Bundled tone 2", "Saved tone 2").getBytes(StandardCharsets.UTF_8));
        // Relaunches on the existing host; see the guard in open().
        open();
        assertEquals("Saved tone 2", host.rowText(1, R.id.row_title));

        // Captured before the click so the same item's expanded state can be checked after
        // refresh.
        MenuItem refresh = host.menu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        // Refresh rebuilds the list from the expander, so the edited title is replaced by the
        // original.
        assertEquals("Bundled tone 2", host.rowText(1, R.id.row_title));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() {
        AudioService service = host.service(AudioService.class);
        host.tap(host.row(0));
        assertTrue(service.isPlaying());
        assertEquals("Bundled tone 1", host.text(R.id.track_title));
        assertEquals("0:03", host.text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Advances the main looper clock so the position updater runs; one second later the
        // current time reads 0:01.
        shadowMainLooper().idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", host.text(R.id.time_current));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The maximum is the track length in milliseconds (3 s).
        assertEquals(3000, seekBar.getMax());
        // Touches 70% of the way along the track between the paddings; with max 3000 the progress
        // lands near 2100, shown as 0:02.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * 0.7f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, seekBar.getHeight() / 2f, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, seekBar.getHeight() / 2f, 0));
        host.settle();
        // Allows up to 100 ms, since playback continues between the touch and the read.
        assertEquals(seekBar.getProgress(), service.getCurrentPosition(), 100);
        assertEquals("0:02", host.text(R.id.time_current));

        host.tap(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, the current time blinks: it starts hidden and is visible again after 500
        // ms.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        shadowMainLooper().idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        host.tap(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        host.tap(R.id.next);
        assertEquals("Bundled tone 2", host.text(R.id.track_title));
        assertEquals("Bundled tone 2", service.getCurrentItem().title);
        host.tap(R.id.prev);
        assertEquals("Bundled tone 1", host.text(R.id.track_title));

        // Another list on the service: the screen no longer follows it.
        Playlist other = new Playlist.PlaylistExpander("Other", "Audio59714/playlist_0").expand(new String[] {"tone2.wav"},
                new String[] {"Other tone"}, new String[1], new String[] {"ASSET"}).build();
        service.setPlaylist(other);
        // Explicit play intent with no track index, sent while this screen is still showing.
        service.onStartCommand(new Intent(service.getPlayAction(), null, screen, AudioService.class), 0, 1);
        host.settle();
        // A running screen keeps its own track until it is stopped and started again; only then
        // does it drop to "No track".
        assertEquals("Bundled tone 1", host.text(R.id.track_title));
        controller.pause().stop().start().resume();
        host.settle();
        assertEquals("No track", host.text(R.id.track_title));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void shuffleAndRepeatSwitchTheServiceAndAreRemembered() {
        AudioService service = host.service(AudioService.class);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        // Two taps from OFF: the first gives ONE_TRACK, the second ALL_TRACKS.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        host.tap(host.row(1));
        // 3.5 s is longer than the 3 s tone, so with ONE_TRACK the same track must still be
        // playing afterwards.
        shadowMainLooper().idleFor(Duration.ofMillis(3500));
        assertTrue(service.isPlaying());
        assertEquals("Bundled tone 2", service.getCurrentItem().title);

        // host.rotate() returns the new activity, which must replace screen before the menu is
        // read.
        screen = host.rotate();
        Menu menu = host.menu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void theOptionsMenuStopsSharesAndFindsNoCurrentTrack() {
        AudioService service = host.service(AudioService.class);
        shadowOf(screen).clickMenuItem(R.id.share);
        // With nothing played, the shared text names only the app.
        assertEquals("Listening to Mivorio Audio", host.sharedText());

        host.tap(host.row(2));
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Station file 1 http://localhost:8652/files/track1.wav", host.sharedText());
        host.tap(host.row(0));
        shadowOf(screen).clickMenuItem(R.id.share);
        // An asset row shares just its title; the remote row above also adds its uri.
        assertEquals("Listening to Bundled tone 1", host.sharedText());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        host.clickMenuItem(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", host.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoShowsTheProgressThenWhatTheLookupFound() throws Exception {
        station = AppHost.startStation();
        host.chooseFromRowMenu(5, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is visible while the lookup runs and must be hidden once the info
        // dialog appears.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Dialog info = host.infoDialog();
        assertFalse(progress.isShowing());
        // This screen's title text joins with a literal newline, unlike the platform separator
        // checked in the other test class.
        assertEquals("Station live stream\n\nStand-in Station - 440 Hz tone", host.dialogText(info, R.id.title_text));
        assertTrue(host.dialogText(info, R.id.shoutcast_text).startsWith("Station is online\n"));
        assertEquals("The station live stream", host.dialogText(info, R.id.description_text));
        // Tag fields such as artist are hidden for the live stream.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        host.chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
        info = host.infoDialog();
        assertEquals("Bundled tone 1", host.dialogText(info, R.id.title_text));
        // A bundled row shows no station status and takes its description from the list.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A short tone bundled with the app", host.dialogText(info, R.id.description_text));
    }

    @Test
    public void turningTheDeviceBringsBackTheLookupTheDialogTheStatusAndThePosition() {
        // Row 3 plays "Station file 2", which must still show after both turns.
        host.tap(host.row(3));
        List<Runnable> lookups = new ArrayList<>();
        // AsyncTasks are queued here instead of run, so the track-info lookup is still pending
        // when the device turns.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        host.chooseFromRowMenu(1, R.string.audio_context_menu_track_info);
        // Scrolled so that the restored position can be told apart from a reset to the top (first
        // must be above 0).
        host.rows().scrollToPosition(5);
        host.settle();
        int first = ((LinearLayoutManager) host.rows().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);

        turn("land");
        // With the lookup unfinished, the recreated activity must show the progress dialog again.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The executor is restored before the queued tasks run, so any work they start goes to the
        // normal executor.
        ShadowPausedAsyncTask.overrideExecutor(null);
        lookups.forEach(Runnable::run);
        Dialog info = host.infoDialog();
        assertEquals("Bundled tone 2", host.dialogText(info, R.id.title_text));

        turn("port");
        host.settle();
        info = ShadowDialog.getLatestDialog();
        // The finished info dialog must reappear after the second turn, together with the track
        // title and the scroll position.
        assertTrue(info.isShowing());
        assertEquals("Bundled tone 2", host.dialogText(info, R.id.title_text));
        assertEquals("Station file 2", host.text(R.id.track_title));
        assertEquals(first, ((LinearLayoutManager) host.rows().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void aRowBecomesTheRingtoneNotificationSoundOrAlarmAfterThePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // With write-settings denied, the first sound request must go through the settings dialog
        // before storage is asked for.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        host.chooseFromRowMenu(0, R.string.audio_context_menu_ringtone);
        host.ok(ShadowDialog.getLatestDialog());
        host.answerWriteSettings(Activity.RESULT_OK);
        host.grantStoragePermission();
        host.settle();
        // The ringtone must point at the bundled file under this screen's playlist folder.
        host.assertSound(RingtoneManager.TYPE_RINGTONE, "Audio59721/playlist_4/tone1.wav");

        host.chooseFromRowMenu(1, R.string.audio_context_menu_notification_sound);
        // Permissions are already granted, so the notification sound is set with no dialogs.
        host.settle();
        host.assertSound(RingtoneManager.TYPE_NOTIFICATION, "Audio59721/playlist_4/tone2.wav");

        host.chooseFromRowMenu(5, R.string.audio_context_menu_alarm_sound);
        // The live-stream row is refused before the storage check.
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // With storage removed, a local row is refused too, with a storage message instead of a
        // live-stream one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.chooseFromRowMenu(1, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set the alarm sound: no storage is available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRowIsSharedWithItsTitleAndARemoteOneWithItsAddress() {
        host.chooseFromRowMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Bundled tone 2", host.sharedText());
        host.chooseFromRowMenu(4, R.string.audio_context_menu_share);
        // Remote rows add their uri to the shared text; local rows share only the title.
        assertEquals("Listening to Station file 3 http://localhost:8652/files/track3.wav", host.sharedText());
    }

    @Test
    public void eachStartBindsTheDownloadCacheAndSyncsItsEntriesWithTheFilesAndThePlayer() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Base uri of the station's files; this local variable hides the station field.
        String station = "http://localhost:8652/files/";
        // Row 3 plays track2, which must end up STREAMING.
        host.tap(host.row(3));
        cache.setState(station + "track1.wav", CacheItem.CacheState.DOWNLOADED);
        cache.setState(station + "track3.wav", CacheItem.CacheState.PLAYING);
        controller.pause().stop().start().resume();
        // After restart, an entry marked DOWNLOADED with no file on disk drops to NONE, and an
        // entry marked PLAYING that is not the current track becomes STOPPED.
        host.waitFor(() -> cache.getCacheItem(station + "track1.wav").state == CacheItem.CacheState.NONE);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getCacheItem(station + "track3.wav").state);
        assertEquals(CacheItem.CacheState.STREAMING, cache.getCacheItem(station + "track2.wav").state);
    }

    private void turn(String orientation) {
        // The "+" prefix adds the qualifier to the current configuration; recreate then builds a
        // new activity under it, so screen is read again.
        RuntimeEnvironment.setQualifiers("+" + orientation);
        controller.recreate();
        screen = controller.get();
    }
}
