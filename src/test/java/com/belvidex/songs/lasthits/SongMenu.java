package com.belvidex.songs.lasthits;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

/**
 * A song's context menu, as a long press on its row builds it, and a playlist handed to the screen
 * as the playlist manager hands over one it loaded.
 */
final class SongMenu {
    private SongMenu() {
    }

    /**
     * Builds the row's context menu as a long press would; gives the item with exactly this title,
     * or null when the menu lacks it.
     */
    static MenuItem item(Audio505412 activity, int row, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Makes a one-song playlist the current one and sends PLAYLIST_LOADED; host.run() lets the
     * screen take it in before callers select anything.
     */
    static void give(Host host, Audio505412 activity, String uri, String title, String description, String type) {
        Playlist.Builder builder = new Playlist.Builder(activity);
        builder.path = "Audio505412/playlist_946319_833090_505412";
        builder.setTracks(new String[]{uri}, new String[]{title}, new String[]{description}, new String[]{type});
        Audio505412_PlaylistManager.setCurrentPlaylist(builder.build());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(Audio505412_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED"));
        host.run();
    }
}
