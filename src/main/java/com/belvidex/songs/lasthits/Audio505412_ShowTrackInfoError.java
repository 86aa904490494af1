/*
 * Removes dialog 3 from the given Audio505412 and shows a long toast saying that track info could
 * not be fetched.
 */
package com.belvidex.songs.lasthits;

import android.widget.Toast;

final class Audio505412_ShowTrackInfoError implements Runnable {

    final Audio505412 audio;
    Audio505412_ShowTrackInfoError(Audio505412 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {

        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
