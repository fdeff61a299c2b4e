/*
 * Run on Audio59721, this removes dialog 3, clears the pending lookup, fills the track-info fields
 * from the item's title and description only, with artist, album, year and shoutcast set to "",
 * and shows dialog 2.
 */
package com.mivorio.dev452380.app456450;

/**
 * Shows track info with only the item's title and description.
 */
final class ResetTrackInfoRunnable implements Runnable {
    final Audio59721 outer;
    final AudioItem item;

    ResetTrackInfoRunnable(Audio59721 a, AudioItem i) {
        outer = a;
        item = i;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
