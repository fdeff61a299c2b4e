/*
 * Robolectric tests drive the Audio59724 screen through AppHost, the AudioService fetched before
 * launch, and the shadow activity's clickMenuItem and started-intent records. Most expected texts
 * come from the app's string resources, so the checks follow the resources. tagFirstTone maps
 * asset file descriptors to keys, so that the shadow metadata retriever returns set tags for the
 * first bundled tone. The tests check list expansion and saving, the player controls, which list
 * the controls follow, the cache sync, the modes across a rotation, both menus, the permission
 * steps for setting sounds, and how a pending lookup and the info dialog survive a turn.
 */
package com.mivorio.dev452380.app456450;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import station.StationServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class Audio59724Test {
    private AppHost host;
    private ActivityController<Audio59724> controller;
    private Audio59724 screen;
    private AudioService service;
    private StationServer station;

    @Before
    public void open() {
        host = new AppHost();
        service = host.service(AudioService.class);
        controller = host.launch(Audio59724.class);
        screen = controller.get();
    }

    @After
    public void close() {
        host.close(station);
    }

    /** The refresh item's progress, shown in the action bar while the list is being expanded. */
    private boolean showsProgress() {
        // The refresh item may have no view in the screen, so a null result counts as not shown.
        View progress = screen.findViewById(R.id.refresh);
        return progress != null && progress.isShown();
    }

    @Test
    public void opensWithItsListExpandedAndSavedAndRefreshShowsProgress() {
        // Nothing is in progress once the screen has opened.
        assertFalse(showsProgress());
        assertEquals(screen.getString(R.string.Audio59724_activity_title), screen.getSupportActionBar().getTitle());
        assertEquals(6, host.rows().getAdapter().getItemCount());
        assertEquals("Bundled tone 1", host.rowText(0, R.id.row_title));
        // The saved list lives in the app's files directory under the screen's name.
        assertTrue(new File(screen.getFilesDir(), "Audio59724_playlist.json").exists());
        assertEquals(screen.getString(R.string.no_track), host.text(R.id.track_title));

        // The shadow clicks the menu item, and progress shows until settle lets the expansion
        // finish.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(showsProgress());
        host.settle();
        assertFalse(showsProgress());
        assertEquals(6, host.rows().getAdapter().getItemCount());
    }

    @Test
    public void rowsAndButtonsPlayAndTheControlsFollowOnlyThisList() {
        host.tap(host.row(0));
        assertTrue(service.isPlaying());
        assertEquals("Bundled tone 1", host.text(R.id.track_title));
        assertEquals("0:03", host.text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // host.idle moves the clock forward, and one second of playback gives 0:01.
        host.idle(1000);
        assertEquals("0:01", host.text(R.id.time_current));

        SeekBar bar = screen.findViewById(R.id.seekbar);
        host.seekTo(2000);
        assertEquals("0:02", host.text(R.id.time_current));
        assertTrue(service.getCurrentPosition() >= 2000);

        host.tap(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        boolean blinked = false;
        // Four steps of 250 ms cover one second, and at least one sample must find the time
        // invisible.
        for (int i = 0; i < 4; i++) {
            host.idle(250);
            blinked |= time.getVisibility() == View.INVISIBLE;
        }
        assertTrue(blinked);
        host.tap(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());

        host.tap(R.id.next);
        assertEquals("Bundled tone 2", host.text(R.id.track_title));
        host.tap(R.id.prev);
        assertEquals("Bundled tone 1", host.text(R.id.track_title));

        // Another screen's list in the service: this screen's controls no longer follow it.
        Playlist other = new Playlist.PlaylistExpander("Other", "Audio59724/playlist_7").expand(new String[] {"tone2.wav"},
                new String[] {"Elsewhere"}, new String[1], new String[] {"ASSET"}).build();
        service.setPlaylist(other);
        service.onStartCommand(new Intent(service.getPlayAction(), null, service, AudioService.class), 0, 99);
        host.settle();
        // The title does not change while the screen stays in front, and only after a stop and
        // restart does it show no track, a disabled seek bar and the play button.
        assertEquals("Bundled tone 1", host.text(R.id.track_title));
        controller.pause().stop().restart().start().resume();
        host.settle();
        assertEquals(screen.getString(R.string.no_track), host.text(R.id.track_title));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void comingBackSyncsTheDownloadCacheWithWhatPlays() {
        host.tap(host.row(2));
        // The screen's return triggers the sync, which marks the playing station file as
        // streaming, so the test waits for that state.
        controller.pause().stop().restart().start().resume();
        AudioCacheService cache = host.service(AudioCacheService.class);
        host.waitFor(() -> cache.getCacheItem("http://localhost:8652/files/track1.wav").state == CacheItem.CacheState.STREAMING);
    }

    @Test
    public void shuffleAndRepeatSwitchTheServiceAndAreRemembered() {
        // Here the modes switch without any track having been played first.
        host.tap(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        host.tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        host.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The menu sets off, sequential, shuffle and all directly, leaving shuffle on and repeat
        // all before the turn.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

        // Both modes survive the rotation in the service, and the next taps wrap repeat from all
        // to off and turn shuffle off.
        screen = host.rotate();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        host.tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        host.tap(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuSharesWhatPlaysGoesToTheCurrentTrackAndStops() {
        host.tap(host.row(2));
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The station file's address is appended after the formatted title, with a space between
        // them.
        assertEquals(screen.getString(R.string.listening_to, "Station file 1") + " http://localhost:8652/files/track1.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(service.isStopped());
        // After a stop the title is empty, not the no-track text shown at first launch.
        assertEquals("", host.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    private static String dialogText(int id) {
        // The text is read from the latest dialog, so it must be called while the wanted dialog is
        // the most recent one.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void tagFirstTone() throws Exception {
        // Every asset file descriptor becomes a key made from its start offset, so the bundled
        // tone can be matched by where it starts in the asset file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The key is built from the real start offset of the first tone, so it is the same key the
        // screen's metadata read produces.
        DataSource tone = DataSource.toDataSource("asset@" + screen.getAssets().openFd("Audio59724/playlist_7/tone1.wav").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone One");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Band");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    }

    @Test
    public void trackInfoShowsProgressThenWhatTheLookupFound() throws Exception {
        tagFirstTone();
        host.selectRowMenuItem(0, R.string.audio_context_menu_track_info);
        // The progress dialog shows first, and infoDialog then waits for the info dialog that
        // replaces it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.infoDialog();
        assertEquals("Tone One", dialogText(R.id.title_text));
        assertEquals("Stand-in Band", dialogText(R.id.artist_text));
        assertEquals("2024", dialogText(R.id.year_text));
        // No album tag was registered, so the album row is gone rather than empty.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
        assertEquals("A short tone bundled with the app", dialogText(R.id.description_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        station = AppHost.startStation();
        host.selectRowMenuItem(5, R.string.audio_context_menu_track_info);
        host.infoDialog();
        assertEquals("Station live stream\n\nStand-in Station - 440 Hz tone", dialogText(R.id.title_text));
        // For the live stream the status starts with the online text, read from the resource.
        assertTrue(dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void settingASoundTakesThePermissionStepsAndRefusesWhatCannotBeSet() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = screen.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        host.selectRowMenuItem(0, R.string.audio_context_menu_ringtone);
        host.settle();
        // The steps go: confirm the settings explanation, approve the settings screen, grant
        // storage, settle, and the ringtone is set.
        host.confirm(R.string.write_settings_permission_request);
        host.answerWriteSettings(Activity.RESULT_OK);
        host.grantStoragePermission();
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // Both granted: set at once, on another track.
        host.selectRowMenuItem(1, R.string.audio_context_menu_alarm_sound);
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        // Storage taken back, with the explanation first: a refusal sets nothing.
        shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        host.selectRowMenuItem(1, R.string.audio_context_menu_notification_sound);
        host.settle();
        host.confirm(R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        // The storage request is made with the sound type as its request code, here
        // TYPE_NOTIFICATION.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, storage.requestCode);
        // A denied answer is fed to the screen directly, and after settling no notification sound
        // is set.
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage granted again, the live stream is refused at once with a toast naming the
        // sound type.
        host.selectRowMenuItem(5, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the alarm sound on row 2 is refused with the storage toast.
        host.selectRowMenuItem(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingARowSendsItsTitleAndAStationTracksAddress() {
        host.selectRowMenuItem(0, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, "Bundled tone 1"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // The station file's title and address go in together as the format argument.
        host.selectRowMenuItem(3, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, "Station file 2 http://localhost:8652/files/track2.wav"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void turningTheDeviceBringsBackTheDialogTheLookupTheStatusAndThePosition() throws Exception {
        host.tap(host.row(1));
        // Row 1 is paused, so after the turn the player area must still show it.
        host.tap(R.id.pause);
        tagFirstTone();
        // The lookup is held, so the device turns while it is pending.
        List<Runnable> held = new ArrayList<>();
        // Lookups are held, so the row 0 lookup is still pending while the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        host.selectRowMenuItem(0, R.string.audio_context_menu_track_info);
        // The list is scrolled away from the top before the turn, and first greater than zero
        // confirms it moved.
        host.rows().scrollToPosition(5);
        host.settle();
        int first = ((LinearLayoutManager) host.rows().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        controller.recreate();
        screen = controller.get();
        // The executor is reset after the turn, so the held tasks and any new ones run normally.
        ShadowPausedAsyncTask.reset();
        new ArrayList<>(held).forEach(Runnable::run);
        host.settle();
        // The held lookup completes into the new screen's info dialog, with the tags of the first
        // tone.
        assertTrue(host.showsInfo());
        assertEquals("Tone One", dialogText(R.id.title_text));
        assertEquals("Bundled tone 2", host.text(R.id.track_title));
        assertEquals(first, ((LinearLayoutManager) host.rows().getLayoutManager()).findFirstCompletelyVisibleItemPosition());

        // A second turn rebuilds the dialog that is already showing, with the same title.
        screen = host.rotate();
        assertTrue(host.showsInfo());
        assertEquals("Tone One", dialogText(R.id.title_text));
    }
}
