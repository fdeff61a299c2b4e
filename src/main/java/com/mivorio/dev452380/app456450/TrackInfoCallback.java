package com.mivorio.dev452380.app456450;

final class TrackInfoCallback implements TrackInfoListener
{
	final Audio59722 audio;
	final AudioItem item;
	
	TrackInfoCallback(final Audio59722 app, final AudioItem item)
	{
		this.audio = app;
		this.item = item;
	}

	/**
	 * Fills the track info fields before showDialog(2), so the dialog shows them. A null info
	 * yields empty strings, never nulls.
	 */
	@Override
	public final void onTrackInfoLoaded(final TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this.audio.removeDialog(3);
		
		this.audio.trackInfoTask = null; this.audio.pendingInfoItem = null;
		
		this.audio.trackInfoTitle = this.item.title;
		if (info != null)
		{
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		
		this.audio.trackInfoScrollY = 0;
		
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
