/*
 * Loads the cache map stored in the file named by the FILENAME extra and, unless the service is
 * being destroyed, registers it with AudioCacheService under that name. The outcome is broadcast
 * as LOADED, CANCELLED, FILE_NOT_FOUND or ERROR, with the request's extras.
 */
package com.belvidex.songs.lasthits;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from its file and hands it over through AudioCacheService's registry.
 */
public class AudioCacheLoader extends AudioCacheFileService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.belvidex.songs.lasthits.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            // Covers read failures and, because load wraps IllegalArgumentException, a stored
            // state name that CacheItem.State doesn't have.
            result = "ERROR";
        }
        broadcast("com.belvidex.songs.lasthits.AudioCacheLoader.broadcast." + result, intent);
    }
}
