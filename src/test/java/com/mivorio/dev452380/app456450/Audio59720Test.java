/*
 * Drives the Audio59720 playlist screen through an AppHost under Robolectric, with dialogs
 * shadowed by ManagedDialogs, and checks both what the screen shows and the state left in the
 * shared AudioService and AudioCacheService. Each test starts in open(), which launches the
 * activity and waits for its six-row list. Each test ends in close(), which hands the station
 * server field to the host whether or not a test started one. Any relaunch or rotation must be
 * followed by showList(), because the activity instance changes and the list has to be waited for
 * again.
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
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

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

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import station.StationServer;

/** The playlist screen Audio59720, used as a user does, on the app's host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class Audio59720Test {
    /**
     * Uri of row 3 ("Station file 2"); tests compare it with the service's current item and the
     * shared text, and use it to key retriever metadata for that row.
     */
    private static final String FILE_2 = "http://localhost:8652/files/track2.wav";
    private AppHost host;
    private ActivityController<Audio59720> controller;
    private Audio59720 screen;
    private AudioService service;
    /**
     * Stays null unless a test needs the live-stream lookup and starts a server.
     */
    private StationServer station;

    @Before
    public void open() {
        host = new AppHost();
        service = host.service(AudioService.class);
        controller = host.launch(Audio59720.class);
        // Must come after launch, since showList() reads the activity from this controller.
        showList();
    }

    @After
    public void close() {
        host.close(station);
    }

    private void showList() {
        // Re-read on every call so that later view lookups and assertions use the current
        // activity, not one destroyed by a relaunch or rotation.
        screen = controller.get();
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // Requires an adapter, exactly six items and at least one laid-out child: rows 0–1 are
        // bundled tones, 2–4 station files and 5 the live stream, and rowAtTop needs children to
        // exist.
        host.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 6 && rows.getChildCount() > 0);
    }

    private void rotate() {
        host.rotate();
        showList();
    }

    private static String text(View root, int id) {
        // Throws if the id is absent or is not a TextView, so a layout change fails the test here
        // rather than comparing wrong text.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsListExpandedThenLoadsTheSavedListAndRefreshExpandsItAgain() throws Exception {
        assertEquals("Playlist 4", screen.getSupportActionBar().getTitle());
        assertEquals("Bundled tone 1", text(host.rowAtTop(0), R.id.row_title));
        assertEquals("The station live stream", text(host.rowAtTop(5), R.id.row_description));
        assertEquals("No track", host.text(R.id.track_title));
        // The first launch must hand the service a playlist whose folder and id identify this
        // screen; the later "other list" checks depend on that id differing.
        assertEquals("Audio59720/playlist_3", service.getPlaylist().folder);
        assertEquals(Audio59720.class.getName(), service.getPlaylist().playlistId);

        // Opened again within a day: the manager loads the saved list as it is.
        controller.pause().stop().destroy();
        // Lets pending work run after destroy, so the saved list file exists before it is read and
        // edited.
        host.settle();
        File saved = screen.getFileStreamPath("Audio59720_playlist.json");
        // Changes one title in the saved JSON so that the next launch shows "Edited tone" only if
        // the list is really loaded from the file and not rebuilt.
        Files.writeString(saved.toPath(), Files.readString(saved.toPath()).replace("Bundled tone 1", "Edited tone"));
        controller = host.launch(Audio59720.class);
        showList();
        assertEquals("Edited tone", text(host.rowAtTop(0), R.id.row_title));

        // Captured before the click so the same item can be polled while its action view
        // collapses.
        Menu options = host.menu();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Refresh expands the action view while the list is rebuilt; once it collapses, the edited
        // title is gone because the list came from the expander again.
        assertTrue(options.findItem(R.id.refresh).isActionViewExpanded());
        host.waitFor(() -> !options.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals("Bundled tone 1", text(host.rowAtTop(0), R.id.row_title));
    }

    @Test
    public void rowsAndButtonsPlayAndTheControlsFollowOnlyThisList() {
        host.tap(host.rowAtTop(0));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Bundled tone 1", host.text(R.id.track_title));
        // The bundled tone is 3 s long; one idle second then reads 0:01, and seeking to 2000 ms
        // reads 0:02.
        assertEquals("0:03", host.text(R.id.time_total));
        host.idle(1000);
        assertEquals("0:01", host.text(R.id.time_current));
        host.seekTo(2000);
        assertEquals("0:02", host.text(R.id.time_current));
        // At least rather than equal, because playback may advance past 2000 ms before the
        // position is read.
        assertTrue(service.getCurrentPosition() >= 2000);

        host.tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        host.tap(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        host.tap(R.id.next);
        assertEquals("Bundled tone 2", host.text(R.id.track_title));
        host.tap(R.id.prev);
        assertEquals("Bundled tone 1", host.text(R.id.track_title));
        // Row 3 is a remote file, so the current item's uri must be FILE_2 and not an asset path.
        host.tap(host.rowAtTop(3));
        assertEquals("Station file 2", host.text(R.id.track_title));
        assertEquals(FILE_2, service.getCurrentItem().uri);

        // Another list takes the service over: this screen's controls no longer follow it.
        controller.pause().stop();
        // The four arrays give file names, titles, descriptions and source types, one entry per
        // track; this builds a one-track asset list under a different id.
        service.setPlaylist(new Playlist.PlaylistExpander("Other", "Audio59714/playlist_0").expand(
                new String[] {"tone1.wav"}, new String[] {"Other tone"}, new String[] {""}, new String[] {"ASSET"}).build());
        // Starts track 0 of the other list, so the service's current item no longer belongs to
        // this screen.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
        controller.restart().start().resume();
        host.settle();
        // On restart the controls show "No track" and disable the seek bar instead of showing the
        // other list's track.
        assertEquals("No track", host.text(R.id.track_title));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void shuffleAndRepeatSwitchFromIndicatorsAndMenuAndAreRemembered() {
        host.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertTrue(host.checkedMenu().findItem(R.id.shuffle_mode_on).isChecked());
        host.clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // From OFF one indicator tap gives ONE_TRACK; after the menu resets it to OFF, two taps
        // step OFF to ONE_TRACK to ALL_TRACKS, which the later toast and assertion check.
        host.tap(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        host.clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        host.tap(R.id.indicator_repeat);
        host.tap(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // After rotation the menu's checked items must be rebuilt from the service's modes (repeat
        // all, shuffle off).
        rotate();
        assertTrue(host.checkedMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(host.checkedMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void optionsMenuSharesWhatIsPlayingGoesToTheCurrentTrackAndStops() {
        host.clickMenuItem(R.id.share);
        // With nothing played, the shared text names only the app, with no track title or uri.
        assertEquals("Listening to Mivorio Audio", host.sharedText());
        host.tap(host.rowAtTop(2));
        host.clickMenuItem(R.id.share);
        // A remote track is shared with its title followed by its uri.
        assertEquals("Listening to Station file 1 http://localhost:8652/files/track1.wav", host.sharedText());
        host.clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        host.clickMenuItem(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // Stop leaves an empty title, unlike the "No track" shown when the service plays another
        // list.
        assertEquals("", host.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoShowsTheStationsSongAndStatusAFilesTagsOrWhatTheListKnows() throws Exception {
        // Row 5's lookup reads the live station's song and status, so a server must be running
        // before the menu is used.
        station = AppHost.startStation();
        host.chooseFromRowMenu(5, R.string.audio_context_menu_track_info);
        // A progress dialog is shown while the lookup runs; infoDialog() then yields the finished
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog info = host.infoDialog();
        // The title text joins the list title and the station's song with the platform separator,
        // so the expected value is built the same way.
        String line = System.getProperty("line.separator");
        assertEquals("Station live stream" + line + line + "Stand-in Station - 440 Hz tone", host.dialogText(info, R.id.title_text));
        assertTrue(host.dialogText(info, R.id.shoutcast_text).startsWith("Station is online"));
        assertEquals("The station live stream", host.dialogText(info, R.id.description_text));
        host.ok(info);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Metadata is registered against the same data source the screen opens for row 3, so the
        // retriever returns these tags instead of nothing.
        DataSource file2 = DataSource.toDataSource(FILE_2);
        ShadowMediaMetadataRetriever.addMetadata(file2, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Station");
        ShadowMediaMetadataRetriever.addMetadata(file2, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(file2, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        host.chooseFromRowMenu(3, R.string.audio_context_menu_track_info);
        info = host.infoDialog();
        assertEquals("Station file 2", host.dialogText(info, R.id.title_text));
        assertEquals("Stand-in Station", host.dialogText(info, R.id.artist_text));
        assertEquals("Tones", host.dialogText(info, R.id.album_text));
        assertEquals("2024", host.dialogText(info, R.id.year_text));
        // The station status view is hidden for file rows.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aStationWhosePageIsNoStatusLineIsNotAskedAgain() throws Exception {
        // A bare server on the station's port, so the screen's lookup reaches this handler instead
        // of a real station.
        HttpServer page = AppHost.serverOnStationPort();
        AtomicInteger asked = new AtomicInteger();
        page.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            // 16 is the byte length of "Invalid resource" (7 + 1 + 8), the exact body written
            // below.
            exchange.sendResponseHeaders(200, 16);
            exchange.getResponseBody().write("Invalid resource".getBytes());
            exchange.close();
        });
        page.start();
        try {
            // Two lookups of the same row; the title must still show, but without the station's
            // song line.
            for (int i = 0; i < 2; i++) {
                host.chooseFromRowMenu(5, R.string.audio_context_menu_track_info);
                Dialog info = host.infoDialog();
                assertEquals("Station live stream", host.dialogText(info, R.id.title_text));
                host.ok(info);
            }
            // Exactly one request means the screen remembers that this station's page gave no
            // status and skips it the second time.
            assertEquals(1, asked.get());
        } finally {
            // Stopped in finally so that the port is released even when an assertion fails.
            page.stop(0);
        }
    }

    @Test
    public void contextMenuSetsSoundsThroughThePermissionStepsAndRefusesWhatItCannotSet() {
        Context app = screen.getApplicationContext();
        host.chooseFromRowMenu(0, R.string.audio_context_menu_ringtone);
        // A refused storage request must leave no ringtone set.
        host.answerStoragePermission(PackageManager.PERMISSION_DENIED);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        host.chooseFromRowMenu(0, R.string.audio_context_menu_ringtone);
        host.answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        // Granted permission is not enough while no external storage is mounted; the screen
        // reports it and sets nothing.
        assertEquals("Unable to set the ringtone: no storage is available", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.chooseFromRowMenu(5, R.string.audio_context_menu_ringtone);
        // The live-stream row is refused before any storage or settings step.
        assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());
        host.chooseFromRowMenu(0, R.string.audio_context_menu_ringtone);
        // Setting the sound finishes in pending work, so the test settles before reading the
        // ringtone back.
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Without the right to change settings, the user is sent to grant it first.
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // With write-settings denied, the screen must first show a request dialog and send the
        // user to grant it before setting the sound.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        host.chooseFromRowMenu(1, R.string.audio_context_menu_notification_sound);
        host.confirm(R.string.write_settings_permission_request);
        host.answerWriteSettings(Activity.RESULT_OK);
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // After a refusal, the screen first explains why it asks for storage.
        shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        host.chooseFromRowMenu(1, R.string.audio_context_menu_alarm_sound);
        host.confirm(R.string.file_save_permission_request);
        host.answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void contextMenuSharesTheTrack() {
        host.chooseFromRowMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Bundled tone 1", host.sharedText());
        host.chooseFromRowMenu(3, R.string.audio_context_menu_share);
        // Only remote rows append their uri to the shared text; asset rows share just the title.
        assertEquals("Listening to Station file 2 " + FILE_2, host.sharedText());
    }

    @Test
    public void aStartedScreenBringsTheDownloadCacheInLineWithItsFilesAndPlayback() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Row 2's uri, marked complete in the cache although no downloaded file for it exists.
        String lost = "http://localhost:8652/files/track1.wav";
        cache.setComplete(lost, true);
        // Row 3 is played so its cache entry should become STREAMING.
        host.tap(host.rowAtTop(3));
        controller.pause().stop();
        controller.restart().start().resume();
        // On restart the screen reconciles the cache with the files on disk, so the entry without
        // a file must stop counting as downloaded.
        host.waitFor(() -> !cache.isDownloaded(lost));
        assertEquals(CacheItem.CacheState.STREAMING, cache.getCacheItem(FILE_2).state);
    }

    @Test
    public void turningTheDeviceKeepsTheLookupTheInfoDialogTheStatusAndThePosition() throws Exception {
        station = AppHost.startStation();
        host.tap(host.rowAtTop(1));
        // Called for its effect alone; after rotation the test expects row 2 to be the first fully
        // visible row.
        host.rowAtTop(2);
        rotate();
        assertEquals("Bundled tone 2", host.text(R.id.track_title));
        RecyclerView rows = screen.findViewById(R.id.recycler);
        assertEquals(2, ((LinearLayoutManager) rows.getLayoutManager()).findFirstCompletelyVisibleItemPosition());

        host.chooseFromRowMenu(1, R.string.audio_context_menu_track_info);
        // The info dialog must survive two rotations with the same content.
        rotate();
        assertEquals("Bundled tone 2", host.dialogText(host.infoDialog(), R.id.title_text));
        rotate();
        assertEquals("Bundled tone 2", host.dialogText(host.infoDialog(), R.id.title_text));
        // Cancelled so that the next lookup's dialog becomes the latest one.
        ShadowDialog.getLatestDialog().cancel();

        host.chooseFromRowMenu(5, R.string.audio_context_menu_track_info);
        rotate();
        // A lookup still running for the live stream must be resumed after rotation; only the
        // prefix is checked because the song line comes from the server.
        assertTrue(host.dialogText(host.infoDialog(), R.id.title_text).startsWith("Station live stream" + System.getProperty("line.separator")));
    }
}
