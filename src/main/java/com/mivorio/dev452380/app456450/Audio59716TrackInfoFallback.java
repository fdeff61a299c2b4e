/*
 * Ends a lookup on the Audio59716 screen that has no tag data. It first drops progress dialog 3
 * and clears the pending lookup (infoTask, gettingTrackInfo), and only then fills the dialog
 * fields from the item captured at construction.
 */
package com.mivorio.dev452380.app456450;

/**
 * Shows dialog 2 with only the item's title and description, blanking the other track info fields.
 */
final class Audio59716TrackInfoFallback
    implements Runnable
{

    final Audio59716 audio;
    final AudioItem item;

    Audio59716TrackInfoFallback(Audio59716 owner, AudioItem audioitem)
    {
        audio = owner;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // removeDialog rather than a dismiss, so the next showDialog(3) builds the progress dialog
        // anew.
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.gettingTrackInfo = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        // Blanked so values from a previous track are not shown.
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Each new info dialog starts scrolled to the top of its text.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
