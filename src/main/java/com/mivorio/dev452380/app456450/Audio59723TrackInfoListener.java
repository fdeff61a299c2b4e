/*
 * Receives looked-up TrackInfo for one AudioItem on behalf of Audio59723, ends the pending
 * metadata request and shows dialog 2. Title and description come from the stored item, and
 * artist, album and year come from the TrackInfo when present. The shoutcast field is always
 * emptied.
 */
package com.mivorio.dev452380.app456450;

final class Audio59723TrackInfoListener implements TrackInfoListener {

    private Audio59723 audio = null;
    private AudioItem item = null;

    Audio59723TrackInfoListener(Audio59723 activity, AudioItem audioItem ) {
        super();
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Display track info regardless of whether this is the current or selected item
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // Null track info gives empty strings rather than nulls.
        if(trackInfo!=null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // trackInfoScrollY is reset to 0 for every item shown, whatever it held from an earlier
        // dialog.
        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }

}
