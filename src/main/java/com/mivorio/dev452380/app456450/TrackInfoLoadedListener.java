/*
 * Once a lookup finishes, this removes dialog 3, clears trackInfoTask and trackInfoItem, fills
 * Audio59721's track-info fields and shows dialog 2; it works like ResetTrackInfoRunnable but
 * takes the artist, album and year from the TrackInfo.
 */
package com.mivorio.dev452380.app456450;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio59721 outer;
    final AudioItem item;

    TrackInfoLoadedListener(Audio59721 a, AudioItem i) {
        outer = a;
        item = i;
    }

    @Override
    public void onTrackInfoLoaded(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year as "", the same as the reset.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
