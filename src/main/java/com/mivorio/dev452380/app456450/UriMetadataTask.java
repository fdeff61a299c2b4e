/*
 * doInBackground picks the retriever's data source from the URI's scheme and hands the retriever
 * to readTags. onPostExecute then passes that result, or null, to the listener.
 */
package com.mivorio.dev452380.app456450;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year) of a track that is not an asset: a remote URI, read
 * over the network, or a file path or file: URI. An unreadable track gives null.
 */
final class UriMetadataTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    UriMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            Uri uri = Uri.parse(uris[0]);
            // A bare path parses with no scheme, so both it and a file: URI are opened by path;
            // any other scheme is opened by its full string with an empty header map.
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                retriever.setDataSource(uri.getPath());
            } else {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            }
        } catch (RuntimeException unreadable) {
            // The tag-reading step is skipped on failure, so the retriever is released here.
            release(retriever);
            return null;
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfoLoaded(trackInfo);
    }
}
