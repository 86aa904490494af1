package com.belvidex.songs.lasthits;

// SKELETON: to be written for real (issue: cache)
public interface AudioCacheApi {
}
