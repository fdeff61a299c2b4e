/*
 * Immutable holder of four tag strings, set once by the constructor and read directly through
 * package-visible fields.
 */
package com.mivorio.dev452380.app456450;

/**
 * A file's tags, as AssetMetadataTask and UriMetadataTask read them; "" for a tag the file lacks.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
