package com.mivorio.dev452380.app456450;

final class Audiodel implements Runnable {

    private Audio59723 audio = null;
    private AudioItem item = null;

    Audiodel(Audio59723 activity, AudioItem audioItem ) {
        super();
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Display track info regardless of whether this is the current or selected item
        audio.removeDialog(3);
        audio.stopAnimatePlayerMessage();
        // Unlike the TrackInfo listener, the metadata request is made before the fields are set,
        // and artist, album and summary are always empty.
        audio.getItemTrackMetadata();

        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoSummary = "";
        audio.infoNotes = "";
        audio.infoDescription = item.description;
        audio.loadTrackInfoView();

        audio.trackInfoShown = true;
        audio.showDialog(2);
    }

}
