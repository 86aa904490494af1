package com.belvidex.songs.lasthits;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes a cache map, handed over through AudioCacheService's registry, to its file.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //Started as a foreground service
        startForeground(R.id.audio_cache_notification, createNotification(this));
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
        broadcast(this, "com.belvidex.songs.lasthits.AudioCacheSaver.broadcast." + result, intent);
    }

    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    //Reports the result of a request, handing back its extras
    static void broadcast(Context context, String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }
}
