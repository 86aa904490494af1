package com.belvidex.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: signatures only, to be written for real (issue: cache)
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
