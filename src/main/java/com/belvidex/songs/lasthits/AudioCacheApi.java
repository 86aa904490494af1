/*
 * Operations of the download cache, keyed by song URI: queueing, downloading and deleting a song's
 * file, asking whether it is cached or downloaded, and reading or setting its entry's path, state,
 * pin and progress.
 */
package com.belvidex.songs.lasthits;

import android.app.PendingIntent;

/**
 * What the download cache offers its clients.
 */
public interface AudioCacheApi {
    boolean queueDownload(String from);

    boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean delete(String from);

    boolean isDownloaded(String key);

    boolean isCached(String key);

    CacheItem getItem(String key);

    String getPath(String key);

    void setItemPinned(String key, boolean isPinned);

    void setItemState(String key, CacheItem.State state);

    void setItemProgress(String key, int progress);
}
