/*
 * Receives the stream-metadata result for one AudioItem on behalf of Audio59720. A loaded result
 * goes to showTrackInfo along with the stored item. Only two error codes record the error text on
 * the activity.
 */
package com.mivorio.dev452380.app456450;

final class Audio59720StreamInfoListener implements MetadataTask.Listener {

  final Audio59720 outer;
  final AudioItem item;

  Audio59720StreamInfoListener(Audio59720 audio59720, AudioItem item) {
    outer = audio59720;
    this.item = item;
  }

  @Override
  public final void onLoadError(String html, int code) {
    // Only these two codes record the message as lastError; other codes are ignored.
    if (code == StreamMetadataTask.NOT_A_NUMBER || code == StreamMetadataTask.NOT_A_STATUS_LINE) {
      outer.lastError = html;
    }
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata result) {
    outer.showTrackInfo(item, result);
  }
}
