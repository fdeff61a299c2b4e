/*
 * Runnable that shows dialog 2 for one AudioItem when no track details are available, filling the
 * activity's track fields from the item alone.
 */
package com.mivorio.dev452380.app456450;

final class Audio59720TrackInfoFallback implements Runnable {

    final Audio59720 outer;
    final AudioItem item;

    Audio59720TrackInfoFallback(Audio59720 audio59720, AudioItem item) {
        outer = audio59720;
        this.item = item;
    }

    @Override
    public final void run() {
        // This follows the no-track-info path: only title and description come from the item, and
        // every other field is cleared before dialog 2 shows.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.updateTrackInfoViews();
        // showingTrackInfo is set to true before showDialog(2) is called, the same order
        // Audio59720TrackInfoListener uses.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
