package com.belvidex.songs.lasthits;

// SKELETON: signatures only, to be written for real (issue: track info)
public class AssetTrackInfoTask extends TrackInfoTask<android.content.res.AssetFileDescriptor> {
    public AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(android.content.res.AssetFileDescriptor... params) {
        return null;
    }
}
