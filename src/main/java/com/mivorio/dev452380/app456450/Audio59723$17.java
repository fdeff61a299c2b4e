package com.mivorio.dev452380.app456450;

final class Async implements TrackInfoListener {

    private Audio59723 audio = null;
    private AudioItem item = null;

    Async(Audio59723 activity, AudioItem audioItem ) {
        super();
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Display track info regardless of whether this is the current or selected item
        audio.removeDialog(3);
        audio.stopAnimatePlayerMessage();
        audio.infoTitle = item.title;
        // Null track info gives empty strings rather than nulls.
        if(trackInfo!=null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoSummary = trackInfo.summary;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoSummary = "";
        }
        audio.infoNotes = "";
        audio.infoDescription = item.description;
        audio.loadTrackInfoView();

        // trackInfoShown is set before the metadata request is made.
        audio.trackInfoShown = true;
        audio.getItemTrackMetadata();

        audio.showDialog(2);
    }

}
