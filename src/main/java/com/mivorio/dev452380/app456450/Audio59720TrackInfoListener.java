/*
 * Receives looked-up TrackInfo for one AudioItem on behalf of Audio59720 and shows dialog 2 with
 * it. Title and description always come from the stored item, and artist, album and year come from
 * the TrackInfo when it is non-null. The shoutcast field is always emptied.
 */
package com.mivorio.dev452380.app456450;

final class Audio59720TrackInfoListener implements TrackInfoListener {
    final Audio59720 outer;
    final AudioItem item;

    Audio59720TrackInfoListener(Audio59720 audio59720, AudioItem item) {
        outer = audio59720;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        // Replaces dialog 3 with dialog 2 showing the item's title and description.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackTitle = item.title;
        if (trackinfo != null) {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else {
            // Artist, album and year are cleared so values from an earlier track do not show.
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        // Unlike the fallback, prepareTrackInfoDialog runs here after the fields and views are
        // updated, just before showDialog(2).
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
