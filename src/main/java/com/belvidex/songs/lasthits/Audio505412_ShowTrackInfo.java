/*
 * Shows the track info dialog for an item using only its title and description. It first removes
 * dialog 3 and stops the progress ticker, and clears artist, album, year and shoutcast to empty
 * strings before the views are refreshed.
 */
package com.belvidex.songs.lasthits;

final class Audio505412_ShowTrackInfo implements Runnable {

    final Audio505412 audio;
    final AudioItem item;

    Audio505412_ShowTrackInfo(Audio505412 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {

        this.audio.removeDialog(3);
        this.audio.stopProgressTicker();
        this.audio.resetTrackInfo();

        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();

        this.audio.showingTrackInfo = true;

        this.audio.showDialog(2);
    }
}
