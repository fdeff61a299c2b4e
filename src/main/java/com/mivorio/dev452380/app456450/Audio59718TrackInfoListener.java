/*
 * Turns the result of a tag lookup for one fixed item of the Audio59718 screen into the track info
 * dialog. The pending lookup is cleared, the tag fields come from the result, and the title and
 * description come from the item. Dialog 2 opens only after every field is set.
 */
package com.mivorio.dev452380.app456450;

final class Audio59718TrackInfoListener implements TrackInfoListener {
    final Audio59718 owner;
    final AudioItem item;
     
    Audio59718TrackInfoListener(final Audio59718 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
        // year to empty strings rather than leaving the earlier values.
        owner.removeDialog(3);
        // Both are cleared, so the owner no longer sees a lookup in progress.
        owner.trackInfoTask = null;
        owner.gettingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared, because track info from this source has no such field.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
