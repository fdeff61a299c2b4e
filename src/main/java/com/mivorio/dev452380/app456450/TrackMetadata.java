/*
 * Immutable value object: every field is set once by the constructor, and only the song title sits
 * behind a getter.
 */
package com.mivorio.dev452380.app456450;

/**
 * A station's status, as the one line of its SHOUTcast-style status page /7.html gives it, in the
 * page's order: current listeners, stream status, peak, max and unique listeners, bitrate (kbit/s)
 * and the song title. StreamMetadataTask reads it; the track info dialog shows it.
 */
final class TrackMetadata {
    /**
     * Built once with every count zero and an empty title, so empty() always returns this same
     * object and an identity check against it holds.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 while a source feeds the stream; the screens read any non-zero value as online. */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    /**
     * Arguments follow the status line's field order, so a parser can pass them in the order it
     * reads them; nothing is checked, and songTitle is stored as given.
     */
    TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one shared "nothing known" result; the screens compare it by identity. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /** Never null: "" when the station names no song. */
    String getSongTitle() {
        return songTitle;
    }
}
