/*
 * Robolectric tests drive the Audio59723 screen much as the Audio59722 tests do, but they reach
 * more often into the screen's own fields, playlist, showingTrackInfo and pendingItem, and into
 * the AudioService that is fetched before the launch. The small helpers read visibility, advance
 * the main looper's clock, send options items straight to onOptionsItemSelected and read the last
 * toast. Context-menu items are picked by string resource through selectRowMenuItem, and each pick
 * is followed by settle, so the queued work runs before any check. One test holds the asynchronous
 * lookups in a list so that a rotation happens while a lookup is still pending.
 */
package com.mivorio.dev452380.app456450;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class Audio59723Test {
    /**
     * The address of the first station file, which is row 2 of the list.
     */
    private static final String FILE_1 = "http://localhost:8652/files/track1.wav";

    private AppHost host;
    private ActivityController<Audio59723> controller;
    private Audio59723 screen;
    /**
     * Fetched before the screen launches and kept for direct state checks and for direct
     * onStartCommand calls.
     */
    private AudioService service;
    private StationServer station;

    @Before
    public void open() {
        host = new AppHost();
        service = host.service(AudioService.class);
        controller = host.launch(Audio59723.class);
        screen = controller.get();
    }

    @After
    public void close() {
        host.close(station);
    }

    /**
     * True only for VISIBLE: INVISIBLE and GONE both count as hidden.
     */
    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Moves the main looper's clock forward and runs every task that falls due, such as time
     * updates and blink steps.
     */
    private void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Calls the screen's handler directly instead of clicking, then settles so that any work the
     * item queued has run.
     */
    private void menu(int id) {
        screen.onOptionsItemSelected(host.menu().findItem(id));
        host.settle();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void opensWithItsTitleAndItsExpandedListWhichRefreshExpandsAgain() {
        assertEquals("Playlist 7", screen.getSupportActionBar().getTitle());
        assertEquals("Bundled tone 1", host.rowText(0, R.id.row_title));
        // Rows show a description as well, here for the first station file.
        assertEquals("A tone file on the station", host.rowText(2, R.id.row_description));
        assertEquals(6, host.rows().getAdapter().getItemCount());
        assertTrue(screen.getFileStreamPath("Audio59723_playlist.json").exists());
        assertEquals("No track", host.text(R.id.track_title));

        MenuItem refresh = host.menu().findItem(R.id.refresh);
        // Selecting refresh expands its action view at once, and settle lets the new expansion
        // finish and collapse it.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        // After the refresh the last item is still the live stream, read from the screen's own
        // playlist.
        assertEquals("Station live stream", screen.playlist.getItem(5).title);
    }

    @Test
    public void rowsAndButtonsPlayPauseAndMoveThroughTheList() {
        host.tap(host.row(1));
        assertEquals("Bundled tone 2", host.text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("0:03", host.text(R.id.time_total));
        // One second of playback moves the current time to 0:01.
        later(1000);
        assertEquals("0:01", host.text(R.id.time_current));

        host.tap(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        // Two samples 500 ms apart must differ, which shows that the current time blinks while
        // paused.
        later(500);
        boolean first = shown(R.id.time_current);
        later(500);
        assertTrue(first != shown(R.id.time_current));

        host.tap(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called with fromUser true, as a drag would call it: the label updates at
        // once, and the service reaches the position only after settle.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        assertEquals("0:02", host.text(R.id.time_current));
        host.settle();
        assertTrue(service.getCurrentPosition() >= 2000);

        host.tap(R.id.next);
        assertEquals("Station file 1", host.text(R.id.track_title));
        // The service holds the very item object from this screen's list, and not a copy with
        // equal fields.
        assertSame(screen.playlist.getItem(2), service.getCurrentItem());
        // Two steps back from row 2 go through row 1 and reach row 0.
        host.tap(R.id.prev);
        host.tap(R.id.prev);
        assertEquals("Bundled tone 1", host.text(R.id.track_title));
        host.tap(host.row(3));
        assertEquals("Station file 2", host.text(R.id.track_title));
    }

    @Test
    public void controlsFollowOnlyThisScreensList() {
        Playlist other = new Playlist.PlaylistExpander("Other", "Audio59714/playlist_0").expand(
                new String[] {"tone1.wav"}, new String[] {"Other tone"}, new String[1], new String[] {"ASSET"}).build();
        service.setPlaylist(other);
        // An explicit intent for the play action starts the other list with no track index.
        service.onStartCommand(new Intent(service.getPlayAction(), null, service, AudioService.class), 0, 1);
        host.settle();
        assertTrue(service.isPlaying());
        assertEquals("No track", host.text(R.id.track_title));
        // When the service plays another list, the seek bar is disabled and play is offered.
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertTrue(shown(R.id.play));
        // Next only moves this list's cursor.
        host.tap(R.id.next);
        // Next sets this screen's own index to 0 and marks row 0 as current, while the service
        // keeps the other list.
        assertEquals(0, screen.playlist.getCurrentIndex());
        assertTrue(host.row(0).findViewById(R.id.row_current).isShown());
        assertSame(other, service.getPlaylist());
    }

    @Test
    public void shuffleAndRepeatSwitchTheModesWhichTheServiceFollowsAndTheScreenRemembers() {
        host.tap(host.row(0));
        // The shuffle and repeat indicators change the modes of the list that the service holds.
        host.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        host.tap(R.id.indicator_repeat);
        assertEquals("Repeating the current track", toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Each repeat tap moves one step: one track, then all tracks, then off.
        host.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        host.tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

        // The options menu sets a mode directly, without cycling through the others.
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);

        // After a relaunch the modes come back into the screen's playlist and into the checked
        // menu item.
        controller.pause().stop().destroy();
        controller = host.launch(Audio59723.class);
        screen = controller.get();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screen.playlist.shuffleMode);
        assertTrue(host.checkedMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void optionsMenuSharesWhatPlaysStopsAndGoesToTheCurrentTrack() {
        menu(R.id.share);
        // The share item starts an activity, and the text is read from the next intent that was
        // started.
        assertEquals("Listening to Mivorio Audio", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        host.tap(host.row(2));
        menu(R.id.share);
        assertEquals("Listening to Station file 1 " + FILE_1,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Even while a track plays, this item toasts that no track is playing, as the assertion
        // expects.
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", toast());
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void trackInfoShowsProgressThenWhatTheLookupFoundOrAnError() throws Exception {
        station = AppHost.startStation();
        // Row 5's track info asks the station, so the test waits for the flag that the screen sets
        // once the info dialog is up.
        host.selectRowMenuItem(5, R.string.audio_context_menu_track_info);
        host.settle();
        host.waitFor(() -> screen.showingTrackInfo);
        String status = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
        // The status is passed as the failure message, so a mismatch shows the whole text.
        assertTrue(status, status.startsWith("Station is online") && status.endsWith(screen.getString(R.string.metadata_bitrate, 64)));
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString()
                .endsWith("Stand-in Station - 440 Hz tone"));
        host.ok(ShadowDialog.getLatestDialog());
        // Confirming the dialog clears the flag.
        assertFalse(screen.showingTrackInfo);

        host.selectRowMenuItem(0, R.string.audio_context_menu_track_info);
        host.settle();
        host.waitFor(() -> screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Bundled tone 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short tone bundled with the app", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // For a bundled file the status view exists but is hidden.
        assertFalse(info.findViewById(R.id.shoutcast_text).isShown());
        // A cancel closes the dialog just as the confirm button does.
        info.cancel();

        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FILE_1), new IllegalArgumentException());
        host.selectRowMenuItem(2, R.string.audio_context_menu_track_info);
        host.settle();
        // pendingItem goes back to null when the lookup ends, which here happens with a failure
        // toast and no dialog.
        host.waitFor(() -> screen.pendingItem == null);
        assertEquals("The selected track is not available: " + FILE_1, toast());
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void ringtoneNotificationAndAlarmGoThroughThePermissionStepsOrRefuse() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The numeric op code is used here, where the other tests use the string form.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        host.selectRowMenuItem(0, R.string.audio_context_menu_ringtone);
        host.settle();
        host.ok(ShadowDialog.getLatestDialog());
        // The settings screen is answered with a cancel, and once storage is granted the ringtone
        // is still set, as this test expects.
        host.answerWriteSettings(Activity.RESULT_CANCELED);
        host.grantStoragePermission();
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        host.selectRowMenuItem(1, R.string.audio_context_menu_alarm_sound);
        host.settle();
        // Two settles are needed before the alarm sound is set.
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        host.selectRowMenuItem(5, R.string.audio_context_menu_notification_sound);
        host.settle();
        assertEquals("A live stream cannot be set as the notification sound", toast());
        // With storage unmounted, setting a sound stops with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.selectRowMenuItem(1, R.string.audio_context_menu_ringtone);
        host.settle();
        assertEquals("Unable to set the ringtone: no storage is available", toast());
    }

    @Test
    public void contextMenuSharesTheRow() {
        host.selectRowMenuItem(1, R.string.audio_context_menu_share);
        host.settle();
        // Each share reads its own started intent, so the two checks do not mix.
        assertEquals("Listening to Bundled tone 2", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        host.selectRowMenuItem(4, R.string.audio_context_menu_share);
        host.settle();
        assertEquals("Listening to Station file 3 http://localhost:8652/files/track3.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theCacheServiceIsBoundAndItsSyncMarksTheTrackThatPlays() {
        host.tap(host.row(2));
        controller.pause().stop();
        // Once stopped, the screen holds no bound service connections.
        assertTrue(shadowOf(screen.getApplication()).getBoundServiceConnections().isEmpty());
        controller.restart().start().resume();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // On return the cache sync marks the playing station file as streaming, and it runs
        // asynchronously, so the test waits for it.
        host.waitFor(() -> cache.getCacheItem(FILE_1).state == CacheItem.CacheState.STREAMING);
    }

    @Test
    public void turningTheDeviceBringsBackThePendingLookupTheInfoDialogTheStatusAndThePosition() {
        host.tap(host.row(0));
        List<Runnable> lookups = new ArrayList<>();
        // Async tasks are collected instead of run, so the lookup is still pending and its
        // progress dialog still open when the device turns.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        host.selectRowMenuItem(1, R.string.audio_context_menu_track_info);
        host.settle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The new screen shows the progress dialog again for the pending lookup.
        screen = host.rotate();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The held tasks are run from a copy, so tasks queued while they run do not change the
        // list being looped over.
        new ArrayList<>(lookups).forEach(Runnable::run);
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Bundled tone 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());

        RecyclerView rows = screen.findViewById(R.id.recycler);
        // A position past the top is needed, and first greater than zero confirms the list has
        // moved before the turn.
        host.row(5);
        int first = ((LinearLayoutManager) rows.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        screen = host.rotate();
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Bundled tone 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // The player area keeps row 0, which was tapped before the lookup.
        assertEquals("Bundled tone 1", host.text(R.id.track_title));
        rows = screen.findViewById(R.id.recycler);
        // The first fully visible row is the same after the turn.
        assertEquals(first, ((LinearLayoutManager) rows.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }
}
