package com.mivorio.dev452380.app456450;

/**
 * Passes fetched metadata for one item back to the activity.
 */
final class TrackLoadListener implements MetadataTask.Listener
{
	final AudioItem item;
	final Audio59722 audio;
	
	TrackLoadListener(final Audio59722 app, final AudioItem item)
	{
		this.audio = app;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata)
	{
		this.audio.showTrackInfoDialog(this.item, metadata);
	}
	
	@Override
	public final void onLoadError(final String html, final int code)
	{
		// Only these two codes keep the raw html in lastBadHtml; other codes are ignored.
		if (code == StreamMetadataTask.NOT_A_NUMBER || code == StreamMetadataTask.NOT_A_STATUS_LINE)
		{
			this.audio.lastBadHtml = html;
		}
	}
}
