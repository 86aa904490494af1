package com.belvidex.songs.lasthits;

/**
 * A resolved playlist item: the stream server's status.
 */
public class PlaylistItemResult {
    ShoutcastInfo shoutcastInfo;
}
