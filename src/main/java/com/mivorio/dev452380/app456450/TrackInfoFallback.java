package com.mivorio.dev452380.app456450;

/**
 * Displays a dialog with track info based on play queue details.
 */
final class TrackInfoFallback implements Runnable {

    final Audio59724 audio;
    final AudioItem item;

    public TrackInfoFallback(final Audio59724 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // The progress dialog is removed before the track-info dialog is shown.
        audio.removeDialog(Audio59724.DIALOG_GETTING_TRACK_INFO);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // Only the title and description come from the item; every other field is always blank.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio59724.DIALOG_TRACK_INFO);
    }
}
