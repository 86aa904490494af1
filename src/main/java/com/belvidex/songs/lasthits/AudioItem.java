/*
 * Holds one playlist song: its URI, title, description, artist, album, year and track type. The
 * URI decides how the song is handled: an http or https URI is remote and downloadable, and any
 * other non-empty URI is an asset. Items can be compared exactly with equals, or by URI alone with
 * isSameItem. They are passed between components as Parcels.
 */
package com.belvidex.songs.lasthits;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One song of a playlist: a file in the playlist's assets folder, or a URL.
 */
public class AudioItem implements Parcelable {
    /**
     * Shared by every call to empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    /**
     * The track types of the playlist arrays.
     */
    public enum Type {
        FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    String uri;
    String title;
    String description;
    String artist = "";
    String album = "";
    String year = "";
    Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !isRemote();
    }

    /**
     * Whether the song can be downloaded to the cache.
     */
    public boolean isDownloadable() {
        return isRemote();
    }

    /**
     * The URI without surrounding blanks or a trailing slash.
     */
    public static String normalizeUri(String uri) {
        String normalized = uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    public static boolean isSameItem(AudioItem first, AudioItem second) {
        return first != null && second != null && first.uri != null && second.uri != null
                && normalizeUri(first.uri).equalsIgnoreCase(normalizeUri(second.uri));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return ObjectUtils.equal(uri, item.uri) && ObjectUtils.equal(title, item.title)
                && ObjectUtils.equal(description, item.description) && type == item.type;
    }

    @Override
    public int hashCode() {
        // Only the URI is hashed, which gives items that are equal under equals the same hash.
        // Artist, album and year take no part in either method.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel wrote them. FILE is a placeholder until
            // the type name, written last, is read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.FILE);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
