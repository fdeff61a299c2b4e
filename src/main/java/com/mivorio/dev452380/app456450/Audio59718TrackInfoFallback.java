/*
 * Ends a lookup on the Audio59718 screen that has no tag data. It clears trackInfoTask and
 * gettingTrackInfoItem, so no lookup counts as pending, then fills the info fields from the item
 * captured at construction.
 */
package com.mivorio.dev452380.app456450;

final class Audio59718TrackInfoFallback implements Runnable {
    final Audio59718 owner;
    final AudioItem item;
     
    Audio59718TrackInfoFallback(final Audio59718 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Used when no track info can be fetched: shows dialog 2 with only the item's title and
        // description. All other fields are blanked.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Resets the scroll so the new dialog starts at the top of its text.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
