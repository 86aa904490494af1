/*
 * Records a finished download in the cache map saved under the AUDIO_CACHE_FILENAME extra. The
 * song named by KEY gets the file at PATH, is pinned and is marked DOWNLOADED, and the map is
 * written back. The result is broadcast as SAVED, CANCELLED or ERROR, with the request's extras.
 */
package com.belvidex.songs.lasthits;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a song downloaded in a cache file that is not the current one.
 */
public class AudioCacheUpdater extends AudioCacheFileService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground();
        String filename = intent.getStringExtra("com.belvidex.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.belvidex.songs.lasthits.extra.KEY");
        String result = "SAVED";
        try {
            //The map may still be held in memory, e.g. for a pending save
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // With no file yet, a new empty map is started, so saving it creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // setPath deletes the song's previous file in the background when the file name
            // differs.
            map.setPath(key, intent.getStringExtra("com.belvidex.songs.lasthits.extra.PATH"));
            map.setItemPinned(key, true);
            map.setItemState(key, CacheItem.State.DOWNLOADED);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.save(this, filename);
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        broadcast("com.belvidex.songs.lasthits.AudioCacheUpdater.broadcast." + result, intent);
    }
}
