/*
 * Base of the track info lookups, which run on AsyncTask's worker thread and report on the UI
 * thread. By default, Listener turns a TrackInfo into an empty TrackMetadata. readTags gathers
 * four tags from a MediaMetadataRetriever and always releases it.
 */
package com.mivorio.dev452380.app456450;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info lookup, run off the UI thread. The screens keep the running one in a field and stop
 * it with cancel(true); a cancelled task hands nothing back. StreamMetadataTask reads a station's
 * status page, AssetMetadataTask and UriMetadataTask read a file's tags.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives a lookup's result on the UI thread. A status page that is not a status line first
     * goes to onLoadError with its code and the page; then, as for a station that does not
     * answer, TrackMetadata.empty() goes to onMetadataLoaded. A listener that shows no tags gets
     * TrackMetadata.empty() for a file too.
     */
    interface Listener extends TrackInfoListener {
        void onMetadataLoaded(TrackMetadata metadata);

        /**
         * Does nothing unless a listener overrides it.
         */
        default void onLoadError(String html, int code) {
        }

        @Override
        default void onTrackInfoLoaded(TrackInfo trackInfo) {
            // Any loaded TrackInfo is dropped here and empty metadata reported instead.
            onMetadataLoaded(TrackMetadata.empty());
        }
    }

    /** Reads the tags of the retriever's data source, then releases the retriever. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        try {
            // Title, artist, album and year, in that order; a missing tag becomes "".
            return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally {
            // Runs even when an extraction throws, so the retriever is always released.
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // A failed release throws IOException, which is swallowed.
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
