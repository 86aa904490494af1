package com.belvidex.songs.lasthits;

// SKELETON: signatures only, to be written for real (issue: cache)
public class AudioCacheMap {
    static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean result);
    }

    StatusListener statusListener;
    DeleteCallback deleteCallback;

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    void moveFrom(AudioCacheMap other) {
    }

    boolean isCached(String key) {
        return false;
    }

    boolean isDownloaded(String key) {
        return false;
    }

    CacheItem getItem(String key) {
        return CacheItem.empty();
    }

    CacheItem.State getState(String key) {
        return CacheItem.State.NONE;
    }

    String getPath(String key) {
        return "";
    }

    void setPath(String key, String path) {
    }

    String createPath(String key) {
        return "";
    }

    String getDirectory() {
        return "";
    }

    void setItemState(String key, CacheItem.State state) {
    }

    void setItemPinned(String key, boolean pinned) {
    }

    void setItemProgress(String key, int progress) {
    }
}
