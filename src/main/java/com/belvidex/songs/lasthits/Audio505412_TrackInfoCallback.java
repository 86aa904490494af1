/*
 * Receives looked-up track info for an item, fills the Audio505412 track info fields and opens
 * dialog 2.
 */
package com.belvidex.songs.lasthits;

final class Audio505412_TrackInfoCallback implements TrackInfoCallback {

    final Audio505412 audio;
    final AudioItem item;
    Audio505412_TrackInfoCallback(Audio505412 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {

        this.audio.removeDialog(3);
        this.audio.stopProgressTicker();

        this.audio.trackInfoTitle = this.item.title;

        // A null result still opens the dialog, with empty artist, album and year and the item's
        // own title and description.
        if (ti != null) {
            this.audio.trackInfoArtist = ti.artist;
            this.audio.trackInfoAlbum = ti.album;
            this.audio.trackInfoYear = ti.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();

        this.audio.showingTrackInfo = true;
        this.audio.resetTrackInfo();

        this.audio.showDialog(2);
    }
}
