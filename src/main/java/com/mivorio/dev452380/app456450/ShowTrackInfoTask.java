/*
 * Runnable that closes dialog 3 and clears the pending lookup on the given Audio59722. It fills
 * that activity's track-info fields from the item's title and description, leaving artist, album,
 * year and shoutcast empty, then opens dialog 2.
 */
package com.mivorio.dev452380.app456450;

final class ShowTrackInfoTask implements Runnable
{
	final Audio59722 audio;
	final AudioItem item;
	
	ShowTrackInfoTask(final Audio59722 app, final AudioItem item)
	{
		this.audio = app;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		
		this.audio.trackInfoTask = null; this.audio.pendingInfoItem = null;
		
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		
		this.audio.trackInfoScrollY = 0;
		
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
