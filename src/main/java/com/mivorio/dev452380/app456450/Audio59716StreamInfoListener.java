/*
 * Receives the outcome of one stream lookup for one item of the Audio59716 screen. A result goes
 * to the screen's showTrackInfo together with the item captured here. A failure of the two listed
 * kinds leaves its message in the screen's lastBadHtml.
 */
package com.mivorio.dev452380.app456450;

/**
 * Listener bound to one audio item, forwarding the stream metadata looked up for it to its owner.
 */
final class Audio59716StreamInfoListener
    implements MetadataTask.Listener
{

    @Override
    public final void onLoadError(String errorMessage, int responseCode)
    {
        // Only codes -3 and -1 record the message. Other failures are ignored.
        if (responseCode == StreamMetadataTask.NOT_A_NUMBER || responseCode == StreamMetadataTask.NOT_A_STATUS_LINE)
        {
            // Overwrites any earlier message, so only the latest such failure is kept.
            audio.lastBadHtml = errorMessage;
        }
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        // Uses the item captured at construction, not whichever item is current now.
        audio.showTrackInfo(item, metadata);
    }

    final Audio59716 audio;
    final AudioItem item;

    Audio59716StreamInfoListener(Audio59716 owner, AudioItem audioitem)
    {
        audio = owner;
        item = audioitem;
    }
}
