package com.mivorio.dev452380.app456450;

/**
 * Callback for getting track info.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Audio59724 audio;
    final AudioItem item;

    public TrackInfoCallback(final Audio59724 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        // Clearing first ensures no field left over from a previous item survives.
        Audio59724.clearTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            // A null result still shows the dialog, with blank artist, album and year.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The views are updated only after every field has been set, and dialog 2 is prepared
        // after that.
        Audio59724.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio59724.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
