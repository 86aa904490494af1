package com.belvidex.songs.lasthits;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a song bundled with the app, from its part of the app's package file.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... params) {
        try (AssetFileDescriptor descriptor = params[0];
             MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            readMetadata(retriever);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail(params[0].toString());
        }
        return null;
    }
}
