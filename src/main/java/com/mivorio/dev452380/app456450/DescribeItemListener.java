/*
 * Forwards loaded track metadata for one item to the Audio59724 activity and, on a load error,
 * keeps the failing HTML.
 */
package com.mivorio.dev452380.app456450;

/**
 * Passes track metadata for an item on to the activity.
 */
final class DescribeItemListener implements MetadataTask.Listener {
    public DescribeItemListener(Audio59724 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onLoadError(String html, int error) {
        // Only error codes -3 and -1 store the HTML; any other error is ignored.
        if (error == -3
                || error == -1) {
            audio.lastBadHtml = html;
        }
    }

    final Audio59724 audio;
    final AudioItem item;
}
