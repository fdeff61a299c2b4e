package com.mivorio.dev452380.app456450;

/**
 * Shows track info with only the item's title and description. Unlike TrackInfoLoadedListener, it
 * prepares the dialog before setting the fields.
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
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
