/*
 * Robolectric tests for two screen-specific playlist manager services, driven by calling
 * onHandleIntent directly. Each test registers a LocalBroadcastManager receiver for the screen's
 * result broadcasts. It then sends EXPAND, LOAD and SAVE intents and checks the order of
 * broadcasts, their STATUS extra and the static current or loaded playlist the manager keeps.
 * Broadcasts are collected only after the main looper is idled.
 */
package com.mivorio.dev452380.app456450;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;


import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extras are read by full key, so this prefix plus a suffix such as "FILENAME" gives each
     * extra name.
     */
    private static final String EXTRA = "com.mivorio.dev452380.app456450.PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();

    /**
     * Actions are scoped per screen: for "Audio59714" the saved broadcast is
     * "com.mivorio.dev452380.app456450.Audio59714.PlaylistManager.broadcast.PLAYLIST_SAVED". The
     * return value is the matching "...action." prefix for building request intents.
     */
    private String listen(String screen) {
        String prefix = "com.mivorio.dev452380.app456450." + screen + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // An intent matches only if the filter lists every category the intent carries, so this
        // admits broadcasts sent with CATEGORY_DEFAULT. Broadcasts with no category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Removing the screen prefix and "broadcast." keeps only the short name, such as
                // "PLAYLIST_SAVED".
                received.add(intent.getAction().substring(prefix.length() + "broadcast.".length()));
                // One status is added per broadcast (null when the extra is absent), and the list
                // is never cleared. Indexes therefore count every broadcast in the test:
                // NOT_LOADED is 0, SAVED is 1 and the second NOT_LOADED is 2.
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
        return prefix + "action.";
    }

    private List<String> broadcasts() {
        // Local broadcasts are delivered on the main looper, so they are in received only after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> result = new ArrayList<>(received);
        received.clear();
        return result;
    }

    @Test
    public void expandBuildsScreenArraysSavesThemAndLoadsThemBack() {
        String action = listen("Audio59714");
        // The service is only created, not started; each onHandleIntent call below runs
        // synchronously on the test thread.
        Audio59714_PlaylistManager manager = Robolectric.buildIntentService(Audio59714_PlaylistManager.class).create().get();
        // The shell carries only an id and a storage path. The expanded playlist is expected to
        // keep this folder.
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(context);
        shell.storagePath = "Audio59714/playlist_0";
        shell.playlistId = "Audio59714";
        Audio59714_PlaylistManager.setCurrentPlaylist(shell.build());

        Intent expand = new Intent(action + "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio59714_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio59714_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio59714_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio59714_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio59714_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // SAVE_AFTER_EXPANDING makes one intent produce two broadcasts, expanded first and saved
        // second.
        manager.onHandleIntent(expand);
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        Playlist expanded = Audio59714_PlaylistManager.getCurrentPlaylist();
        // The resource arrays give six tracks: track 0 is an asset, track 2 a downloadable
        // non-stream file, and track 5 a stream.
        assertEquals(6, expanded.size());
        assertEquals("Audio59714/playlist_0", expanded.folder);
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(expanded.getItem(2).isDownloadable() && !expanded.getItem(2).playerType.isStream());
        assertTrue(expanded.getItem(5).playerType.isStream());

        manager.onHandleIntent(new Intent(action + "LOAD").putExtra(EXTRA + "FILENAME", "Audio59714_playlist.json"));
        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
        Playlist loaded = Audio59714_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist has the same id but is a new instance, so isSamePlaylist holds and
        // isEqualTo does not. Its items must still equal the saved ones one by one.
        assertTrue(loaded.isSamePlaylist(expanded) && !loaded.isEqualTo(expanded));
        assertEquals("Audio59714/playlist_0", loaded.folder);
        for (int i = 0; i < expanded.size(); i++) {
            assertEquals(expanded.getItem(i), loaded.getItem(i));
        }
    }

    @Test
    public void loadReportsMissingAndTooOldFilesButTheServiceLoadTakesAnyAge() {
        String action = listen("Audio59716");
        Audio59716_PlaylistManager manager = Robolectric.buildIntentService(Audio59716_PlaylistManager.class).create().get();
        Intent load = new Intent(action + "LOAD").putExtra(EXTRA + "FILENAME", "Audio59716_playlist.json");
        // No file has been saved yet, so the first load fails with status NOT_FOUND.
        manager.onHandleIntent(load);
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts());
        assertEquals("NOT_FOUND", statuses.get(0));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio59716", "Audio59716/playlist_1");
        Audio59716_PlaylistManager.setLoadedPlaylist(expander.fromResources(context, R.array.Audio59716_track_files,
                R.array.Audio59716_track_titles, R.array.Audio59716_track_descriptions, R.array.Audio59716_track_types).build());
        // SAVE writes the playlist set as loaded just above to the named file.
        manager.onHandleIntent(new Intent(action + "SAVE").putExtra(EXTRA + "FILENAME", "Audio59716_playlist.json"));
        assertEquals(List.of("PLAYLIST_SAVED"), broadcasts());

        // The file is backdated by 25 hours (90,000,000 ms), so the plain LOAD intent reports it
        // as STALE.
        assertTrue(context.getFileStreamPath("Audio59716_playlist.json").setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        manager.onHandleIntent(load);
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts());
        assertEquals("STALE", statuses.get(2));
        // After a failed load, the manager reports that no load or expansion is still in progress.
        assertFalse(Audio59716_PlaylistManager.isLoadingOrExpanding(RuntimeEnvironment.getApplication()));

        // The intent from createLoadIntent accepts the same 25-hour-old file and loads all six
        // tracks.
        manager.onHandleIntent(Audio59716_PlaylistManager.createLoadIntent(context, "Audio59716_playlist.json"));
        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
        assertEquals(6, Audio59716_PlaylistManager.getLoadedPlaylist().size());
    }
}
