package com.belvidex.songs.lasthits;

/**
 * A song's metadata.
 */
public class TrackInfo {
    String artist;
    String album;
    String year;
}
