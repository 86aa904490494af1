package com.belvidex.songs.lasthits;

import android.os.AsyncTask;

// SKELETON: signatures only, to be written for real (issue: track info)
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
}
