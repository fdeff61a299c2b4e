/*
 * Receives the outcome of one stream lookup for a fixed item of the Audio59718 screen. Metadata
 * goes to showTrackInfo with the item captured at construction, whichever item is current by then.
 * A failure's HTML may be kept on the owner in lastBadHtml.
 */
package com.mivorio.dev452380.app456450;

final class Audio59718StreamInfoListener implements MetadataTask.Listener {
    final Audio59718 owner;
    final AudioItem item;
     
    Audio59718StreamInfoListener(final Audio59718 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onLoadError(final String html, final int errorCode) {
        // Keeps the HTML only for error codes -3 and -1. Other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
