/*
 * Forwards the outcome of resolving one track to its Audio505412 screen: a resolved result is
 * shown as track info for the item.
 */
package com.belvidex.songs.lasthits;

final class Audio505412_ItemResultListener implements SetCurrentTrackTask.ItemResultListener {

    final Audio505412 audio;
    final AudioItem item;
    Audio505412_ItemResultListener(Audio505412 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onItemResolved(PlaylistItemResult result) {

        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onResolveError(String failingUri, int resultCode) {

        // Only codes -3 and -1 record the failing URI; other codes leave lastFailedStreamUri as it
        // was.
        if (resultCode == -3 ||
           resultCode == -1) {
            this.audio.lastFailedStreamUri = failingUri;
        }
    }
}
