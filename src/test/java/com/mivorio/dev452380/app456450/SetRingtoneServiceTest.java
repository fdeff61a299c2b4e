/*
 * Robolectric tests for SetRingtoneService, which copies a track's audio and makes it a default
 * ringtone or alarm sound. Each case starts the service synchronously with an item, folder and
 * ringtone type, idles the looper, and records the RINGTONE_SET or ERROR broadcast. The resulting
 * default sound is then read back through the content resolver. Sources covered are a bundled
 * asset, a file on a local StationServer, and a download-cache entry for a file the station no
 * longer has.
 */
package com.mivorio.dev452380.app456450;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() throws Exception {
        // The receiver is registered before each test, so the list holds broadcasts in the order
        // the service sent them.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service the way a screen's setRingtone does. */
    private void setSound(Playlist playlist, int index, int type) {
        Intent svc = new Intent(context, SetRingtoneService.class);
        svc.putExtra("com.mivorio.dev452380.app456450.SetRingtoneService.AUDIO_ITEM", playlist.getItem(index));
        svc.putExtra("com.mivorio.dev452380.app456450.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        svc.putExtra("com.mivorio.dev452380.app456450.SetRingtoneService.RINGTONE_TYPE", type);
        // create() followed by handleIntent() runs onHandleIntent with this intent on the test
        // thread. The idle that follows delivers the local broadcast.
        Robolectric.buildIntentService(SetRingtoneService.class, svc).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAssetTrackBecomesTheDefaultRingtone() throws Exception {
        // Asset tracks are read from the storage path plus the file name, which is why that path
        // must be set before expanding.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.storagePath = "Audio59714/playlist_0";
        Playlist playlist = expander.fromResources(context,
                R.array.Audio59714_track_files, R.array.Audio59714_track_titles,
                R.array.Audio59714_track_descriptions, R.array.Audio59714_track_types).build();
        setSound(playlist, 0, RingtoneManager.TYPE_RINGTONE);

        assertEquals(List.of(SetRingtoneService.RINGTONE_SET), broadcasts);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        try (InputStream asset = context.getAssets().open("Audio59714/playlist_0/tone1.wav");
                InputStream copy = context.getContentResolver().openInputStream(ringtone)) {
            // The default-ringtone URI must open to a byte-for-byte copy of the bundled asset.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void aRemoteTrackComesFromTheStationOrTheCacheElseItIsAnError() throws Exception {
        // Port 0 lets the server pick a free port, which getPort reports for the URLs.
        StationServer station = new StationServer(0);
        station.start();
        String base = "http://localhost:" + station.getPort() + "/files/";
        Playlist playlist = new Playlist.PlaylistExpander("Audio59714", "Audio59714/playlist_0").expand(
                new String[] {base + "track1.wav", base + "missing.wav"}, new String[] {"Station file 1", "Gone"},
                new String[] {"", ""}, new String[] {"FILE", "FILE"}).build();
        setSound(playlist, 0, RingtoneManager.TYPE_ALARM);
        assertEquals(List.of(SetRingtoneService.RINGTONE_SET), broadcasts);
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        try (InputStream copy = context.getContentResolver().openInputStream(alarm)) {
            // track1.wav is 2 s of 8 kHz 8-bit mono after a 44-byte WAV header.
            assertEquals(44 + 2 * 8000, copy.readAllBytes().length);
        }

        setSound(playlist, 1, RingtoneManager.TYPE_ALARM);
        // The station has no missing.wav, so the service reports ERROR and the earlier alarm URI
        // stays in place.
        assertEquals(List.of(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR), broadcasts);
        assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));

        // A track the station no longer has is still copied from the download cache.
        File cached = File.createTempFile("missing", ".wav");
        // Three marker bytes make the cached copy easy to tell apart from anything the station
        // serves.
        Files.write(cached.toPath(), new byte[] {1, 2, 3});
        AudioCacheMap cache = new AudioCacheMap(10, null);
        // The entry maps the track's URL to the temp file and marks it downloaded.
        cache.setFilePath(base + "missing.wav", cached.getPath());
        cache.setDownloaded(base + "missing.wav", true);
        // The cache is registered under the name the service looks up, then unregistered right
        // after the call so later tests don't find it.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        setSound(playlist, 1, RingtoneManager.TYPE_ALARM);
        AudioCacheService.registerCache("audio_cache.dat", null);
        // The third broadcast is RINGTONE_SET, and the alarm now holds the cached bytes.
        assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(2));
        try (InputStream copy = context.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM))) {
            assertArrayEquals(new byte[] {1, 2, 3}, copy.readAllBytes());
        }
        station.stop();
    }
}
