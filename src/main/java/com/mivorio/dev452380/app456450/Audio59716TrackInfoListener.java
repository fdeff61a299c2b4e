/*
 * Takes the result of a tag lookup for one item of the Audio59716 screen. It drops progress dialog
 * 3 and clears the pending lookup first. It then sets every info field: tag values from the
 * result, title and description from the item captured at construction.
 */
package com.mivorio.dev452380.app456450;

/**
 * Fills the track info fields on the owner from a loaded TrackInfo, then shows dialog 2.
 */
final class Audio59716TrackInfoListener
    implements TrackInfoListener
{

    final Audio59716 audio;
    final AudioItem item;

    Audio59716TrackInfoListener(Audio59716 owner, AudioItem audioitem)
    {
        audio = owner;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfoFromTrackInfoLoader)
    {
        audio.removeDialog(3);
        // Clearing both marks the lookup as finished, so the owner no longer treats it as running
        // or pending.
        audio.infoTask = null;
        audio.gettingTrackInfo = null;
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from a previous track are not
        // shown.
        if (trackInfoFromTrackInfoLoader != null)
        {
            audio.trackInfoArtist = trackInfoFromTrackInfoLoader.artist;
            audio.trackInfoAlbum = trackInfoFromTrackInfoLoader.album;
            audio.trackInfoYear = trackInfoFromTrackInfoLoader.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared here. Only the title and description come from the item.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Each newly shown info dialog starts scrolled to the top of its text.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Shown last, after every field it displays has been set.
        audio.showDialog(2);
    }
}
