/*
 * Checks that AssetMetadataTask and UriMetadataTask read title, artist, album and year through
 * MediaMetadataRetriever, which Robolectric's shadow answers from tags registered per data source.
 * Each task sends its result to a listener that appends to a shared list. await blocks on the task
 * and then idles the main looper so the listener call arrives. The tests then take results in
 * order and compare them as joined strings.
 */
package com.mivorio.dev452380.app456450;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TagMetadataTasksTest {
    /**
     * Listener results land here in arrival order, and heardTags removes from the front, so each
     * assertion reads the oldest result not yet checked.
     */
    private final List<Object> heard = new ArrayList<>();

    /**
     * The shadow retriever returns these four values only to a retriever whose data source equals
     * this one exactly.
     */
    private static void tag(DataSource source, String title) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Stand-in Station");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2024");
    }

    /**
     * get only waits for the background work to finish. Idling the paused main looper then runs
     * what the task posted there, such as its listener call; without it, heard could still be
     * empty.
     */
    private static void await(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(30, SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String heardTags() {
        // Throws if nothing has been heard yet, and fails on a null result once its fields are
        // read.
        TrackInfo info = (TrackInfo) heard.remove(0);
        return String.join("|", info.title, info.artist, info.album, info.year);
    }

    @Test
    public void readsTheTagsOfAnAsset() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        Files.write(file.toPath(), new byte[64]);
        // The descriptor covers bytes 16 to 63 of the 64-byte file, and the tags are keyed to that
        // descriptor with offset 16 and length 48. The task must pass the asset's offset and
        // length, not the whole file, to find them.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 48);
        tag(DataSource.toDataSource(asset.getFileDescriptor(), 16, 48), "Tone");
        await(new AssetMetadataTask(heard::add).execute(asset));
        assertEquals("Tone|Stand-in Station|Tones|2024", heardTags());
    }

    @Test
    public void readsTheTagsOfARemoteOrFileUri() throws Exception {
        tag(DataSource.toDataSource("http://localhost:8652/files/track1.wav"), "Track 1");
        tag(DataSource.toDataSource("/music/track2.mp3"), "Track 2");
        String missing = "http://localhost:8652/files/missing.wav";
        // Setting this source makes the shadow retriever throw, and the task reports that as a
        // null result instead of failing.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException());

        await(new UriMetadataTask(heard::add).execute("http://localhost:8652/files/track1.wav"));
        assertEquals("Track 1|Stand-in Station|Tones|2024", heardTags());
        await(new UriMetadataTask(heard::add).execute("file:///music/track2.mp3"));
        assertEquals("Track 2|Stand-in Station|Tones|2024", heardTags());
        await(new UriMetadataTask(heard::add).execute(missing));
        // A screen that shows no tags gets the empty station status instead.
        await(new UriMetadataTask((MetadataTask.Listener) heard::add).execute("file:///music/track2.mp3"));
        // heardTags already removed the first two results, which leaves the null from the failing
        // URI followed by the empty metadata.
        assertEquals(asList(null, TrackMetadata.empty()), heard);
    }
}
