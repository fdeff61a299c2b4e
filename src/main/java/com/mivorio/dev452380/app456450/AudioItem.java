/*
 * A Parcelable record of one playlist track whose identity is its uri and playerType. isSameTrack
 * compares only those two, equals also compares the text fields, and the parcel round trip carries
 * every field, with playerType sent by enum name.
 */
package com.mivorio.dev452380.app456450;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. Items are made only by Playlist (from the resource arrays or a saved
 * file); screens and services read the fields directly.
 */
public class AudioItem implements Parcelable {

    public String title;
    public String description;
    /** An asset file name (relative to the playlist's folder) or an http URL. */
    public String uri;
    public String artist;
    public String album;
    public String year;
    public PlayerType playerType;

    AudioItem(String title, String description, String uri, PlayerType playerType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.playerType = playerType;
    }

    /** A placeholder that is the same track as nothing. */
    public static AudioItem empty() {
        // All fields are null, and isSameTrack needs a non-null uri, so this item is never the
        // same track as any item, itself included.
        return new AudioItem(null, null, null, null);
    }

    public boolean isAsset() {
        return playerType == PlayerType.ASSET;
    }

    /** True when the uri is a remote address that means something outside the app. */
    public boolean isShareable() {
        // isShareable and isDownloadable use the same test, a non-null uri that is not ASSET, so a
        // null playerType counts as remote.
        return uri != null && !isAsset();
    }

    /** True for every remote track; callers exclude live streams themselves. */
    public boolean isDownloadable() {
        return uri != null && !isAsset();
    }

    /** The same track: same uri and kind, whatever its title or description say. */
    public boolean isSameTrack(AudioItem other) {
        // Example: two items with uri "x" and playerType ASSET but different titles are the same
        // track; the same uri with a different playerType is not.
        return other != null && uri != null && uri.equals(other.uri) && playerType == other.playerType;
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Through isSameTrack, equals needs a non-null uri, so two distinct items with null uris
        // are never equal.
        return isSameTrack(other) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(year, other.year);
    }

    @Override
    public int hashCode() {
        // Hashing uri and title agrees with equals, since equal items always share both.
        return Objects.hash(uri, title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(playerType == null ? null : playerType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads must follow writeToParcel's order: title, description and uri first, then
            // artist, album, year and the type name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.playerType = type == null ? null : PlayerType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
