/*
 * Enumerates how a track is played. Saved playlists store these constants by name() and read them
 * back with valueOf(), so renaming one breaks existing files.
 */
package com.mivorio.dev452380.app456450;

/**
 * The kind of a track, which decides how it is played. The resource arrays
 * Audio597xx_track_types and the saved playlist files name it by its constant.
 */
public enum PlayerType {
    /** A file bundled in the app's assets, under the playlist's folder. */
    ASSET,
    /** A file on a server, read over HTTP; it can be downloaded and cached. */
    FILE,
    /** A live stream: it has no end, so it is never downloaded. */
    STREAM;

    public boolean isStream() {
        return this == STREAM;
    }
}
