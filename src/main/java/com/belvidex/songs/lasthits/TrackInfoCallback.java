/*
 * Callback handed a song's artist, album and year as a TrackInfo.
 */
package com.belvidex.songs.lasthits;

public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
