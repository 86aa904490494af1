package com.belvidex.songs.lasthits;

/**
 * Resolves a playlist item for the track info screen.
 */
public final class SetCurrentTrackTask {
    /**
     * Not instantiable; the class only holds ItemResultListener.
     */
    private SetCurrentTrackTask() {
    }

    public interface ItemResultListener {
        void onItemResolved(PlaylistItemResult result);

        void onResolveError(String failingUri, int resultCode);
    }
}
