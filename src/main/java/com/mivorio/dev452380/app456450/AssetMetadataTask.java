/*
 * Reads an asset's tags away from the caller. The screen opens the asset and passes its descriptor
 * to execute. doInBackground points a MediaMetadataRetriever at the asset's byte range and hands
 * it to the inherited readTags. onPostExecute passes the outcome, a null result included, to the
 * listener given at construction.
 */
package com.mivorio.dev452380.app456450;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags (title, artist, album, year) from the descriptor that the screen opened
 * with getAssets().openFd, and closes it. An unreadable asset gives null.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Created before the try, so the catch can release it when the data source cannot be set.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The retriever keeps its own copy of the descriptor, so it is closed at once.
        try (AssetFileDescriptor descriptor = descriptors[0]) {
            // Offset and length pick out this asset's bytes inside the file the descriptor belongs
            // to, which can hold other data too.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
        } catch (IOException | RuntimeException unreadable) {
            release(retriever);
            return null;
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Called for a null result too, so every listener has to handle the unreadable case.
        listener.onTrackInfoLoaded(trackInfo);
    }
}
