package com.belvidex.songs.lasthits;

// SKELETON: signatures only, to be written for real (issue: track info)
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    public ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(String... params) {
        return null;
    }
}
