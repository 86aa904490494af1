/*
 * Checks how the playlist manager builds, saves and reloads the song list. On a first start it
 * expands the resource arrays into a playlist and writes it as JSON to Audio505412_playlist.json
 * among the app's files. Later starts read that file back unless its timestamp makes it stale.
 * Each test gets a fresh Host and inspects the file, the saved status and the manager's
 * broadcasts. The tests also cover the refresh spinner, error answers to bad load and save
 * requests, and a files directory that can't be written.
 */
package com.belvidex.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.Menu;
import android.widget.ProgressBar;

import com.android.internal.view.menu.MenuBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of the manager's actions and broadcasts.
     */
    private static final String PREFIX = "com.belvidex.songs.lasthits.Audio505412.PlaylistManager.";
    /**
     * Prefix of the extras the manager reads and sends.
     */
    private static final String EXTRA = "com.belvidex.songs.lasthits.PlaylistManager.extra.";

    /**
     * JUnit builds a new instance for each test, so every test starts with its own Host.
     */
    private final Host host = new Host();
    private final File playlistFile = host.app.getFileStreamPath("Audio505412_playlist.json");

    private static RecyclerView.Adapter<?> list(Audio505412 activity) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    /**
     * The status the manager last stored, read without launching anything.
     */
    private PlaylistStatus status() {
        return Audio505412_PlaylistManager.readStatus(host.app);
    }

    private JSONObject savedPlaylist() throws Exception {
        // The whole file parsed as UTF-8 JSON; a missing file throws.
        return new JSONObject(new String(Files.readAllBytes(playlistFile.toPath()), "UTF-8"));
    }

    @Test
    public void firstStartExpandsTheArraysAndSavesThePlaylist() throws Exception {
        // No file exists before the first launch, so the list must come from the arrays.
        assertFalse(playlistFile.exists());
        Audio505412 activity = host.launch();

        assertEquals(4, list(activity).getItemCount());
        assertTrue(Texts.of(activity).containsAll(List.of("Last Hit", "Summer Nights", "Midnight Drive", "Golden Hour")));
        assertEquals(PlaylistStatus.SAVED, status());
        JSONObject saved = savedPlaylist();
        assertEquals(4, saved.getJSONArray("items").length());
        // The file also records the asset folder the songs come from.
        assertEquals("Audio505412/playlist_946319_833090_505412", saved.getString("folder"));
    }

    @Test
    public void nextStartLoadsTheSavedFileUnlessItIsStale() throws Exception {
        host.launch();
        Audio505412_PlaylistManager.getCurrentPlaylist().setCurrentIndex(1);
        // Pausing and stopping the screen makes the manager save, so the file now records
        // currentIndex 1.
        host.controller.pause().stop();
        host.run();
        JSONObject saved = savedPlaylist();
        assertEquals(1, saved.getInt("currentIndex"));

        //A song renamed in the file shows that the list comes from it
        saved.getJSONArray("items").getJSONObject(0).put("title", "Saved Hit");
        // The edited JSON replaces the file before the next launch reads it.
        Files.write(playlistFile.toPath(), saved.toString().getBytes("UTF-8"));
        Audio505412 activity = host.launch();
        assertTrue(Texts.of(activity).contains("Saved Hit"));
        assertEquals(1, Audio505412_PlaylistManager.getCurrentPlaylist().getCurrentIndex());

        //Older than a day: expanded anew from the arrays, keeping the current song
        host.controller.pause().stop();
        host.run();
        saved = savedPlaylist();
        // Two days back, well past the point where the file counts as stale.
        saved.put("timestamp", System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        Files.write(playlistFile.toPath(), saved.toString().getBytes("UTF-8"));
        activity = host.launch();
        assertFalse(Texts.of(activity).contains("Saved Hit"));
        assertTrue(Texts.of(activity).contains("Last Hit"));
        assertEquals(1, Audio505412_PlaylistManager.getCurrentPlaylist().getCurrentIndex());
    }

    @Test
    public void refreshShowsItsSpinnerWhileExpanding() throws Exception {
        Audio505412 activity = host.launch();
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);

        // Selecting refresh swaps a ProgressBar into the item until host.run() finishes the
        // expansion.
        activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        host.run();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, status());

        //An expansion that fails drops the spinner too
        activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // The current playlist is cleared before the queued expansion runs, so the expansion
        // fails.
        Audio505412_PlaylistManager.setCurrentPlaylist(null);
        host.run();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertNull(menu.findItem(R.id.refresh).getActionView());
    }

    @Test
    public void managerAnswersErrorsForBadRequests() throws Exception {
        final List<String> errors = new ArrayList<>();
        // Both the error broadcast and the not-loaded broadcast are caught, in the default
        // category.
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.ERROR");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each answer's STATUS extra is kept in arrival order.
                errors.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
        //A saved file that can't be read: not loaded, as an error, and the list is expanded anew
        Files.write(playlistFile.toPath(), "{".getBytes("UTF-8"));
        // The file "{" can't be parsed, which gives the first ERROR_LOADING, yet the list still
        // has 4 songs from the arrays.
        Audio505412 activity = host.launch();
        assertEquals(4, list(activity).getItemCount());

        // A load with an empty file name gives the second ERROR_LOADING.
        host.app.startService(new Intent(PREFIX + "action.LOAD", null, host.app, Audio505412_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", ""));
        host.run();
        // A save with no file name gives the first ERROR_SAVING, and a save with a name but no
        // current playlist gives the second.
        host.app.startService(new Intent(PREFIX + "action.SAVE", null, host.app, Audio505412_PlaylistManager.class));
        host.run();
        Audio505412_PlaylistManager.setCurrentPlaylist(null);
        host.app.startService(new Intent(PREFIX + "action.SAVE", null, host.app, Audio505412_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio505412_playlist.json"));
        host.run();
        assertEquals(List.of("ERROR_LOADING", "ERROR_LOADING", "ERROR_SAVING", "ERROR_SAVING"), errors);
    }

    @Test
    public void playlistThatCannotBeSavedComesStraightFromTheArrays() throws Exception {
        File filesDir = host.app.getFilesDir();
        // A plain file takes the directory's place, so nothing can be written under it.
        filesDir.delete();
        filesDir.createNewFile();
        Audio505412 activity = host.launch();

        assertEquals(4, list(activity).getItemCount());
        // Nothing could be saved, so the status stays UNKNOWN and the menu offers no refresh.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.refresh));
    }
}
