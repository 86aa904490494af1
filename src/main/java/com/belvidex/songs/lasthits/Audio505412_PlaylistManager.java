/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and keeps the latest playlist in a static field that other classes reach through
 * getCurrentPlaylist and setCurrentPlaylist. Each request first records a PlaylistStatus in a
 * private SharedPreferences file, so readStatus and the isLoading, isSaving and isExpanding checks
 * work from any Context. It then reports its outcome through LocalBroadcastManager as
 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. A CANCEL
 * intent is acted on in onStartCommand on the main thread, and the worker checks the cancel flags
 * once each step returns.
 */
package com.belvidex.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio505412_PlaylistManager extends IntentService {

    /**
     * These fields are written on one thread and read on the other (main thread in onStartCommand
     * and onDestroy, worker in onHandleIntent), so they are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance; it is replaced after a successful load or
     * expand and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Audio505412_PlaylistManager() {
        super("Audio505412_PlaylistManager");
    }

    /**
     * With its trailing dot removed, the prefix also names the SharedPreferences file used by
     * readStatus and setStatus.
     */
    public static String getActionPrefix() {
        return "com.belvidex.songs.lasthits.Audio505412.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, which runs only for values above 0,
     * so a file of any age is accepted; an intent without the extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",  null, context, Audio505412_PlaylistManager.class);
        intent.putExtra("com.belvidex.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.belvidex.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN until setStatus has stored an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While the status is SAVING the loader is left alone; a pending or running load is marked
        // cancelled so the worker stops at its next check.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null &&
            (this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING ||
             this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING))
            this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if (this.playlistExpander != null &&
            (this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
             this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))
            this.playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // IntentService queues intents for a single worker thread, so a cancel handled in
        // onHandleIntent would run only after the current task. Acting here reaches the running
        // task. The intent still goes to super and is later ignored by onHandleIntent.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            this.cancelRequested = true;
            if (this.playlistLoader != null)
                this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (this.playlistExpander != null)
                this.playlistExpander.cancel();
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {

                // LOADING is recorded before the filename is checked, so an empty name moves
                // straight to ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.belvidex.songs.lasthits.PlaylistManager.extra.FILENAME");
                long millis = intent.getLongExtra("com.belvidex.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename ==  null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                } else {
                    Playlist playlist = loadPlaylist(filename, millis);
                    // Cancellation is checked even when a playlist was built, so a cancelled
                    // request never replaces currentPlaylist. A cancelled loader leaves the status
                    // at LOADING, and it is changed here to CANCELLED_LOADING.
                    if (this.cancelRequested || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast goes out, so a receiver
                            // calling getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.belvidex.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.belvidex.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                            return;
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS tells receivers why no playlist came back: STALE, NOT_FOUND
                            // or ERROR_LOADING, as set by loadPlaylist.
                            broadcast.putExtra("com.belvidex.songs.lasthits.PlaylistManager.extra.STATUS", this.status.name());
                            broadcast.putExtra("com.belvidex.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
                            this.broadcastManager.sendBroadcast(broadcast);
                            return;
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

                this.setStatus(PlaylistStatus.EXPANDING);
                // Works on a local copy of the static reference, so a later setCurrentPlaylist
                // does not swap the playlist mid-expansion.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    int filesId = intent.getIntExtra("com.belvidex.songs.lasthits.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.belvidex.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.belvidex.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.belvidex.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.belvidex.songs.lasthits.PlaylistManager.extra.FILENAME");
                    boolean saveIt = false;

                    // Saving after expansion needs a non-empty filename and the
                    // SAVE_AFTER_EXPANDING flag.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.belvidex.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        saveIt = true;

                    if (this.cancelRequested) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.playlistExpander != null) {

                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                // The expander is seeded with the current items and the playback
                                // place (track, index, position) before expand runs on the four
                                // string arrays.
                                this.playlistExpander.tracks = playlist.items;
                                this.playlistExpander.currentTrack = playlist.currentTrack;
                                this.playlistExpander.currentIndex = playlist.currentIndex;
                                this.playlistExpander.position = playlist.position;
                                expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }

                    // If a cancel arrives during expand, the result is dropped and currentPlaylist
                    // keeps the unexpanded playlist.
                    if ((this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before currentPlaylist changes and before the
                            // broadcast, and the optional save runs last, so PLAYLIST_EXPANDED has
                            // already been sent when the save starts.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.belvidex.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                            if (saveIt) {
                                this.savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent is handled; savePlaylist
                // reports ERROR_SAVING if it is null or the filename is missing.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.belvidex.songs.lasthits.PlaylistManager.extra.FILENAME"));
                return;
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null on every failure and records the reason in the status. Only a file that loads
     * without cancellation and falls within the age limit yields a playlist, with status FRESH and
     * AudioService notified.
     */
    private Playlist loadPlaylist(String filename, long millis) {

        Playlist playlist = null;

        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // now is taken before the read, so age is measured from the start of the request.
                // Example: with millis at one day (86,400,000), a file stamped two days earlier
                // has age 172,800,000, which is above the limit, so the status is STALE and null
                // is returned.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED)
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                if (this.playlistLoader.isCancelled() ||
                    this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED)
                    return playlist;

                if (millis > 0) { 
                    long age = now - this.playlistLoader.timestamp;
                    // A negative age, meaning a timestamp later than now, is also treated as
                    // stale.
                    if (age < 0 || age > millis) {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }

                playlist = new Playlist(this.playlistLoader, this);
                this.setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                // A missing file gets NOT_FOUND rather than ERROR_LOADING; this catch must come
                // first because FileNotFoundException is a subclass of IOException.
                this.setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) { 
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;

    }

    /**
     * Writes the playlist to the app's private file storage, then broadcasts PLAYLIST_SAVED, or
     * ERROR with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        // SAVING is set before the new loader is assigned, so onDestroy does not cancel it during
        // the write.
        this.setStatus(PlaylistStatus.SAVING);
        // A loader built from the playlist does the writing; its state goes from RUNNING to
        // COMPLETED or FAILED.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader != null) {
            try {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.RUNNING;

                DataOutputStream out = null;
                try {
                    out = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE)));
                    this.playlistLoader.save(out);
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.COMPLETED;

                } catch (IOException e) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.FAILED;
                    // Rethrown so the outer catch skips the SAVED broadcast and reports
                    // ERROR_SAVING.
                    throw e;

                } finally {
                    if (out != null) {
                        try {
                            // The inner finally closes the stream even when flush throws; an
                            // IOException from flush or close also reaches the outer catch.
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                }

                this.setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.belvidex.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(broadcast);

            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * STATUS is always sent so receivers can tell which step failed; FILENAME and PLAYLIST_ID are
     * added only when known.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belvidex.songs.lasthits.PlaylistManager.extra.STATUS", this.status.name());

        if (filename != null)
            broadcast.putExtra("com.belvidex.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcast.putExtra("com.belvidex.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The field feeds onDestroy and the broadcasts, while commit writes the preference
     * synchronously, so a readStatus call right after this sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", status.name());
                spe.commit();
            }
        }
    }
}
