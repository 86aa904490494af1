package com.belvidex.songs.lasthits;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a song's track info in the background and tells its listener; a cancelled lookup tells nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Void> {
    public interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);

        void onMetadata(String title, String artist, String album, String year);

        void onFailure(String failingUri);
    }

    final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    //Tells the title, artist, album and year that the retriever reads from the song it was given
    void readMetadata(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (!isCancelled()) {
            listener.onMetadata(title, artist, album, year);
        }
    }

    void fail(String failingUri) {
        if (!isCancelled()) {
            listener.onFailure(failingUri);
        }
    }
}
