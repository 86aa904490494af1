/*
 * Points a MediaMetadataRetriever at the URL in the first parameter and passes its tags to the
 * listener through readMetadata; an IOException or runtime failure is logged and reported through
 * fail with that URL.
 */
package com.belvidex.songs.lasthits;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a song from its URL.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String> {
    public UrlTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(String... params) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            readMetadata(retriever);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail(params[0]);
        }
        return null;
    }
}
