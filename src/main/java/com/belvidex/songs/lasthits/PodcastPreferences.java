/*
 * Reads the stream type stored under STREAM_TYPE in private preferences, defaulting to STREAM;
 * valueOf throws on an unknown stored name.
 */
package com.belvidex.songs.lasthits;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static StreamType getStreamType(Context context) {
        String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("STREAM_TYPE", StreamType.STREAM.name());
        return StreamType.valueOf(name);
    }
}
