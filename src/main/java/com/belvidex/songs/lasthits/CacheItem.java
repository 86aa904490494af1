/*
 * Holds the state, pin flag, file name and progress that the cache map keeps for each song. An
 * empty file name means no file, and a new entry starts as NONE.
 */
package com.belvidex.songs.lasthits;

/**
 * A song's entry in the download cache.
 */
public class CacheItem {
    private static final CacheItem EMPTY = new CacheItem();

    public enum State {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    State state = State.NONE;
    boolean pinned;
    String fileName = "";
    int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
