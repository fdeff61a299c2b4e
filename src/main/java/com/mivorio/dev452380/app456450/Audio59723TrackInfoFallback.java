/*
 * Runnable that shows dialog 2 for one AudioItem without track details. It closes dialog 3, clears
 * the activity's pending metadata request, fills the track-info fields from the item and resets
 * the scroll position.
 */
package com.mivorio.dev452380.app456450;

final class Audio59723TrackInfoFallback implements Runnable {

    private Audio59723 audio = null;
    private AudioItem item = null;

    Audio59723TrackInfoFallback(Audio59723 activity, AudioItem audioItem ) {
        super();
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Display track info regardless of whether this is the current or selected item
        audio.removeDialog(3);
        // metadataTask and pendingItem are cleared before any field is set, the same order
        // Audio59723TrackInfoListener uses.
        audio.metadataTask = null;
        audio.pendingItem = null;
        // Unlike the TrackInfo listener, artist, album and year are always empty.

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
