/*
 * MetadataTask listener that hands loaded metadata for its item to Audio59721.showTrackInfo, and
 * keeps the returned HTML from certain load errors on the activity.
 */
package com.mivorio.dev452380.app456450;

final class TrackInfoPlaylistListener implements MetadataTask.Listener {
    final Audio59721 outer;
    final AudioItem item;

    TrackInfoPlaylistListener(Audio59721 a, AudioItem i) {
        outer = a;
        item = i;
    }

    @Override
    public void onMetadataLoaded(final TrackMetadata trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public void onLoadError(final String lastBadHtml, final int statusCode) {
        // Only these two codes keep the page in outer.lastBadHtml; other errors are dropped.
        if (statusCode == StreamMetadataTask.NOT_A_NUMBER || statusCode == StreamMetadataTask.NOT_A_STATUS_LINE)
            outer.lastBadHtml = lastBadHtml;
    }
}
