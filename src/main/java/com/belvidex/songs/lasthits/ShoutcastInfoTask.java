/*
 * Fetches the /7.html page of the server behind the stream URL given as first parameter, strips
 * its HTML and splits the text into seven comma-separated fields, the last keeping any further
 * commas. The six numbers and the song title fill a ShoutcastInfo passed to the listener unless
 * the task was cancelled; a line with fewer than seven fields or a network or number error reports
 * failure with the stream URL instead.
 */
package com.belvidex.songs.lasthits;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server's /7.html page.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    public ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(String... params) {
        String streamUri = params[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUri), "/7.html").openConnection();
            //The server sends its stream, not the page, to a player
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, count);
                }
            } finally {
                connection.disconnect();
            }
            //"current listeners, status, peak, max, unique, bitrate, song title"
            String[] fields = Html.fromHtml(page.toString("UTF-8")).toString().trim().split(",", 7);
            if (fields.length < 7) {
                fail(streamUri);
                return null;
            }
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            if (!isCancelled()) {
                listener.onShoutcastInfo(info);
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            fail(streamUri);
        }
        return null;
    }
}
