/*
 * Callback told the new cache state of the item under a key.
 */
package com.belvidex.songs.lasthits;

public interface StatusListener {
    void onItemStateChanged(String key, CacheItem.State state);
}
