/*
 * Saves the cache map that AudioCacheService holds under the FILENAME extra to the app's file of
 * that name. The result is broadcast as SAVED, CANCELLED or ERROR, with the request's extras.
 */
package com.belvidex.songs.lasthits;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes a cache map, handed over through AudioCacheService's registry, to its file.
 */
public class AudioCacheSaver extends AudioCacheFileService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground();
        String filename = intent.getStringExtra("com.belvidex.songs.lasthits.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map == null) {
            result = "ERROR";
        } else {
            try {
                map.save(this, filename);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        broadcast("com.belvidex.songs.lasthits.AudioCacheSaver.broadcast." + result, intent);
    }
}
