/*
 * Forwards the stream-metadata result for one AudioItem to Audio59723. A loaded result goes to
 * showTrackInfoAsync with the stored item. A load error only sets lastBadHtml, and only for the
 * NOT_A_NUMBER and NOT_A_STATUS_LINE codes.
 */
package com.mivorio.dev452380.app456450;

/**
 * Listener that receives the result of fetching the stream metadata of an
 * audio item
 */

final class Audio59723StreamInfoListener implements MetadataTask.Listener {
    private Audio59723 audio = null;
    private AudioItem item = null;

    /**
     * Holds the activity and item until the metadata result arrives.
     */
    Audio59723StreamInfoListener(Audio59723 activity, AudioItem audioItem ){
        super();
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // The item passed on is the one captured at construction, whatever item the activity holds
        // by the time the result arrives.
        audio.showTrackInfoAsync(item, metadata);
    }

    @Override
    public final void onLoadError(String error, int code) {
        // Keep the error only for these result codes
        if(code == StreamMetadataTask.NOT_A_NUMBER ||
                code == StreamMetadataTask.NOT_A_STATUS_LINE) {
            // Other codes leave any earlier lastBadHtml unchanged.
            audio.lastBadHtml = error;
        }
    }
}
