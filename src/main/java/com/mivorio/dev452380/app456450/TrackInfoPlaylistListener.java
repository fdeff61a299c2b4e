package com.mivorio.dev452380.app456450;

/**
 * Forwards metadata to outer together with the item this listener was created for.
 */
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
        // Only status codes -3 and -1 keep the page in outer.lastBadHtml; other errors are
        // dropped.
        if (statusCode == -3 || statusCode == -1)
            outer.lastBadHtml = lastBadHtml;
    }
}
