/*
 * Robolectric tests of StreamMetadataTask, which looks up a station's status beside its stream URL
 * and passes the parsed fields to a listener. The task runs in the background, the test waits for
 * its result, then idles the main looper so the callbacks land in the heard list. Sources are the
 * local StationServer and a one-page JDK HttpServer whose body each case changes. One case covers
 * a station that has stopped.
 */
package com.mivorio.dev452380.app456450;

import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class StreamMetadataTaskTest {
    /** What the listener heard, in order: an error's code and page, then the result. */
    private final List<Object> heard = new ArrayList<>();

    /**
     * get waits up to 30 s for the background work to finish. The listener's callbacks run on the
     * main looper, which is why it is idled afterwards.
     */
    private void lookUp(String streamUri) throws Exception {
        StreamMetadataTask task = new StreamMetadataTask(new MetadataTask.Listener() {
            @Override
            public void onMetadataLoaded(TrackMetadata metadata) {
                heard.add(metadata);
            }

            @Override
            public void onLoadError(String html, int code) {
                heard.add(code);
                heard.add(html);
            }
        });
        task.execute(streamUri);
        task.get(30, SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheStationsStatusBesideItsStream() throws Exception {
        StationServer station = new StationServer(0);
        station.start();
        try {
            String stream = "http://localhost:" + station.getPort() + "/stream";
            // Reading one byte keeps a live stream connection, so the station counts one current
            // listener when asked.
            HttpURLConnection listener = (HttpURLConnection) new URL(stream).openConnection();
            listener.getInputStream().read();
            lookUp(stream);
            listener.disconnect();
        } finally {
            station.stop();
        }
        TrackMetadata metadata = (TrackMetadata) heard.get(0);
        assertEquals(1, heard.size());
        // Expected field values: current 1, status 1, peak 1, max 32, unique 1, bitrate 64.
        assertEquals(asList(1, 1, 1, 32, 1, 64), asList(metadata.currentListeners, metadata.streamStatus,
                metadata.peakListeners, metadata.maxListeners, metadata.uniqueListeners, metadata.bitrate));
        assertEquals("Stand-in Station - 440 Hz tone", metadata.getSongTitle());
    }

    @Test
    public void readsTheLineInOrderAndGivesPagesThatAreNoneWithTheirCode() throws Exception {
        // A one-element array lets the handler lambda read the page body that each case sets after
        // the server starts.
        String[] page = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The stream URL's path is "/;stream.mp3?sid=1", and the status lookup is served from
        // "/7.html" on the same host and port.
        server.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String stream = "http://localhost:" + server.getAddress().getPort() + "/;stream.mp3?sid=1";
        try {
            // The first six comma-separated fields are numbers, and everything after the sixth
            // comma is the title, commas included.
            page[0] = "<html><body>3,1,12,100,2,128,Artist - Song, with comma</body></html>";
            lookUp(stream);
            TrackMetadata metadata = (TrackMetadata) heard.remove(0);
            assertEquals(asList(3, 1, 12, 100, 2, 128), asList(metadata.currentListeners, metadata.streamStatus,
                    metadata.peakListeners, metadata.maxListeners, metadata.uniqueListeners, metadata.bitrate));
            assertEquals("Artist - Song, with comma", metadata.getSongTitle());

            page[0] = "<html><body>Invalid resource</body></html>";
            lookUp(stream);
            // A page without the numbers gives an error callback with code -1 and the raw page,
            // followed by the empty result.
            assertEquals(asList(-1, page[0], TrackMetadata.empty()), heard);
            heard.clear();

            // A non-numeric field such as "twelve" gives code -3 instead, with the same
            // page-then-empty order.
            page[0] = "<html><body>3,1,twelve,100,2,128,Song</body></html>";
            lookUp(stream);
            assertEquals(asList(-3, page[0], TrackMetadata.empty()), heard);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aStationThatIsDownGivesTheEmptyResult() throws Exception {
        StationServer station = new StationServer(0);
        station.start();
        // Starting and then stopping the server yields a port with nothing listening on it. The
        // only callback is then the empty result, with no error.
        station.stop();
        lookUp("http://localhost:" + station.getPort() + "/stream");
        assertEquals(asList(TrackMetadata.empty()), heard);
    }
}
