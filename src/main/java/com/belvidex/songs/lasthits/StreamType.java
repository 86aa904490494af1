package com.belvidex.songs.lasthits;

/**
 * How remote songs are played.
 */
public enum StreamType {
    STREAM
}
