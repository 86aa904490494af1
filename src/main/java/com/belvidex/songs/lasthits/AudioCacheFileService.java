package com.belvidex.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A service that works on a cache file for AudioCacheService: one request at a time, cancelled
 * when the service is destroyed, each result broadcast with the request's extras.
 */
abstract class AudioCacheFileService extends IntentService {
    volatile boolean cancelled;

    AudioCacheFileService(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    //A service started with startForegroundService goes to the foreground
    void startForeground() {
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    //The result of a request, handing back its extras
    static Intent createBroadcast(String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }

    void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(action, request));
    }
}
