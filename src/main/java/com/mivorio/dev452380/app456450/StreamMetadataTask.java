/*
 * Fetches and parses the station's status page in doInBackground, then hands the result to the
 * listener in onPostExecute. A parse failure is recorded in errorPage and errorCode on the way. A
 * failure to connect or read is silent: only the empty metadata is delivered, with no onLoadError.
 */
package com.mivorio.dev452380.app456450;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's station status from the SHOUTcast-style status page /7.html on the
 * stream's host and port: one comma-separated line of current listeners, stream status, peak, max
 * and unique listeners, bitrate and song title. A page that is not such a line goes to the
 * listener's onLoadError with NOT_A_STATUS_LINE or NOT_A_NUMBER and the page; that and a station
 * that does not answer give TrackMetadata.empty().
 */
final class StreamMetadataTask extends MetadataTask<String, TrackMetadata> {
    /** The page has no line of seven comma-separated fields. */
    static final int NOT_A_STATUS_LINE = -1;
    /** A field before the song title is not a number. */
    static final int NOT_A_NUMBER = -3;
    private static final int TIMEOUT_MS = 15000;

    private final Listener listener;
    /**
     * Set only by error(); null means the page parsed, or no page was read.
     */
    private String errorPage;
    private int errorCode;

    StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... streamUris) {
        String page;
        try {
            // Same scheme, host and port; path and query become /7.html.
            page = read(new URL(new URL(streamUris[0]), "/7.html"));
        } catch (IOException noAnswer) {
            return TrackMetadata.empty();
        }
        // The song title may hold commas, so it is whatever follows the sixth.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return error(page, NOT_A_STATUS_LINE);
        }
        // Each of the first six fields, trimmed, must parse as an int; one that does not aborts
        // the whole result.
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return error(page, NOT_A_NUMBER);
        }
        return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6]);
    }

    private TrackMetadata error(String page, int code) {
        errorPage = page;
        errorCode = code;
        return TrackMetadata.empty();
    }

    private static String read(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        // Connecting and reading may each wait up to 15 seconds before an IOException, which
        // doInBackground turns into empty metadata.
        connection.setReadTimeout(TIMEOUT_MS);
        // A SHOUTcast server sends its audio instead of the page to clients that are no browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            for (int n; (n = reader.read(buffer)) != -1; ) {
                page.append(buffer, 0, n);
            }
            return page.toString();
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // On a parse error, the listener hears onLoadError first and then still receives the empty
        // metadata.
        if (errorPage != null) {
            listener.onLoadError(errorPage, errorCode);
        }
        listener.onMetadataLoaded(metadata);
    }
}
