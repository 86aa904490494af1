/*
 * Downloads the FROM_URI extra to the TO_PATH file, one request at a time on the IntentService's
 * worker thread. Data goes to a .part file, which is renamed into place only after a complete,
 * uncancelled read. Each step is sent as a local broadcast with the request's extras: DOWNLOADING,
 * then PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Cancel requests are recorded as they arrive,
 * so they can also stop a download that is already running.
 */
package com.belvidex.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP, one request at a time, reporting its progress by broadcasts that hand
 * back the request's extras.
 */
public class FileDownloader extends IntentService {
    //When each URI was last cancelled: requests made until then are dropped
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before the queue reaches it.
        // Recording the cancel here lets the worker see it in the middle of a download. A cancel
        // without a TIMESTAMP extra is dated now.
        if (intent != null && "com.belvidex.songs.lasthits.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String from = intent.getStringExtra("com.belvidex.songs.lasthits.extra.FROM_URI");
            if (from != null) {
                cancelTimes.put(from, intent.getLongExtra("com.belvidex.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.belvidex.songs.lasthits.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return; //Handled in onStartCommand
        }
        // A request cancelled while it waited in the queue is dropped before any network access.
        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent);
            return;
        }
        File file = new File(intent.getStringExtra("com.belvidex.songs.lasthits.extra.TO_PATH"));
        if (file.exists() && !intent.getBooleanExtra("com.belvidex.songs.lasthits.extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        //The file appears under its name only once complete
        File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            broadcast("DOWNLOADING", intent);
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.belvidex.songs.lasthits.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.belvidex.songs.lasthits.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 becomes an ERROR broadcast whose message holds the code
            // and reason, e.g. "404 Not Found".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.belvidex.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off before the comparison: "text/html; charset=utf-8" is checked
            // as "text/html".
            if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            long total = connection.getContentLength();
            long progress = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    //At most about a hundred progress reports
                    if (progress - reported >= Math.max(total / 100, buffer.length)) {
                        // Example: for a 5,000,000-byte body the step is 50,000 bytes. With an
                        // unknown length, getContentLength gives -1, so the step falls back to
                        // 8192 bytes, the buffer size.
                        reported = progress;
                        Intent progressIntent = createBroadcast("PROGRESS", intent);
                        progressIntent.putExtra("com.belvidex.songs.lasthits.extra.PROGRESS_BYTES", progress);
                        progressIntent.putExtra("com.belvidex.songs.lasthits.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
                    }
                }
            }
            // Checked again after the streams are closed, so a cancel that arrived during the last
            // read still discards the data.
            if (isCancelled(intent)) {
                partFile.delete();
                broadcast("CANCELLED", intent);
            } else if (partFile.renameTo(file)) {
                broadcast("DOWNLOADED", intent);
            } else {
                // A failed rename is turned into an IOException, so it takes the error path below,
                // which removes the .part file.
                throw new IOException("Unable to write " + file.getPath());
            }
        } catch (IOException e) {
            // Any IOException, including MalformedURLException from a bad FROM_URI, removes the
            // partial file and broadcasts ERROR with the exception's message.
            partFile.delete();
            Intent errorIntent = createBroadcast("ERROR", intent);
            errorIntent.putExtra("com.belvidex.songs.lasthits.extra.ERROR_MESSAGE", e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra("com.belvidex.songs.lasthits.extra.FROM_URI"));
        // A request is dropped when a cancel for its URI is dated at or after its TIMESTAMP. A
        // request without a TIMESTAMP counts as 0, so any cancel for that URI drops it. Example: a
        // cancel dated 1000 drops requests stamped 900 or 1000, but not 1100.
        return cancelTime != null && cancelTime >= intent.getLongExtra("com.belvidex.songs.lasthits.extra.TIMESTAMP", 0L);
    }

    private Intent createBroadcast(String name, Intent request) {
        return AudioCacheFileService.createBroadcast("com.belvidex.songs.lasthits.FileDownloader.broadcast." + name, request);
    }

    private void broadcast(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(name, request));
    }
}
