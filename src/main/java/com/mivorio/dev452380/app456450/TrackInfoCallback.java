package com.mivorio.dev452380.app456450;

/**
 * Callback for getting track info.
 */
final class TrackInfoCallback implements TrackInfoListener
{
	final Audio59722 audio;
	final AudioItem item;
	/** Set, in place of audio, when the callback serves Audio59724. */
	Audio59724 audio59724;
	
	TrackInfoCallback(final Audio59722 app, final AudioItem item)
	{
		this.audio = app;
		this.item = item;
	}

	public TrackInfoCallback(final Audio59724 audio, final AudioItem item)
	{
		this.audio = null;
		this.audio59724 = audio;
		this.item = item;
	}

	/**
	 * Fills the track info fields before showDialog(2), so the dialog shows them. A null info
	 * yields empty strings, never nulls.
	 */
	@Override
	public final void onTrackInfoLoaded(final TrackInfo info)
	{
		if (this.audio59724 != null)
		{
			onTrackInfoLoaded(this.audio59724, info);
			return;
		}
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

	/**
	 * The same for Audio59724, whose fields are filled in the same order.
	 */
	private void onTrackInfoLoaded(final Audio59724 audio, final TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		// The finished lookup is cleared first, so saved state no longer names this item.
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			// A null result still shows the dialog, with blank artist, album and year.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The scroll position is reset only after every field has been set.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
