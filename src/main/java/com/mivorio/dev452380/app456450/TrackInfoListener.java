/*
 * One-method callback through which a metadata task hands back its result.
 */
package com.mivorio.dev452380.app456450;

/**
 * Receives a file's tags from AssetMetadataTask or UriMetadataTask, on the UI thread; null when the
 * file could not be read.
 */
interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
