/*
 * Plays the songs of a Playlist one at a time through a MediaPlayer made anew for each song,
 * driven by start commands (play, pause, stop, previous, next) and by bound clients through the
 * getters, setters and seekTo. Each change of song, state or position, and each error, goes out as
 * a local broadcast with the default category. A play request for a playlist the service doesn't
 * hold parks the service in the static waitingService and sends the request's load intent;
 * onPlaylistLoaded or onPlaylistExpanded later hands the playlist over on the main thread and
 * plays the song asked for. Songs come from the assets, from the download cache when their file
 * exists, or else are streamed from their URI.
 */
package com.belvidex.songs.lasthits;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player: plays the songs of its playlist with MediaPlayer and broadcasts what it does.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared; isPrepared counts only Playing and
     * Paused, so position and duration read -1 while preparing.
     */
    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Prefix of the broadcast actions and extra keys; the command actions spell it out in full.
     */
    private static final String PREFIX = "com.belvidex.songs.lasthits.";
    //The service that waits for a playlist to be loaded before it plays
    private static AudioService waitingService;

    //Where the next prepared song starts (ms)
    public int startPosition;
    /**
     * Set when a waiting service takes a loaded playlist, or by setPlaylist; while it is null,
     * previous, next and a play without a playlist id do nothing.
     */
    private Playlist playlist;
    //The song the player has
    private AudioItem currentItem;
    /**
     * Released and replaced for each song and null after stop; pause, start and seekTo on it are
     * guarded by state, which stop sets to Stopped when it releases the player.
     */
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * True only when the current song plays from its URI rather than an asset or a cache file;
     * reset on each play.
     */
    private boolean streaming;
    /**
     * The playlist and track a play command asked for while another playlist, or none, was held;
     * takePlaylist plays them once that id is loaded.
     */
    private String waitingPlaylistId;
    private int waitingTrackIndex;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the static slot only if it still points to this instance, so a destroyed service
        // is never handed a playlist.
        if (waitingService == this) {
            waitingService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so only START_NOT_STICKY is
        // returned.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // -1 means no track was named: a paused song resumes, or playOrStepOn picks the next
            // one in the play order.
            int trackIndex = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            // For example, holding playlist "rock" and asked for "pop", the service waits; asked
            // for "rock" or given no id, it plays from the playlist it holds.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                //Have that playlist loaded, then play
                waitingPlaylistId = playlistId;
                waitingTrackIndex = trackIndex;
                // The slot holds one waiting service; a later request replaces the id and track
                // asked for.
                waitingService = this;
                PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
                try {
                    // The wait stays set even when no load intent came with the request.
                    if (loadIntent != null) {
                        loadIntent.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled intent can't load the playlist, so the wait is dropped and
                    // takePlaylist will not match.
                    waitingService = null;
                }
            } else if (playlist != null) {
                // Resumes rather than restarts only when paused on the very song asked for, or
                // when none was named; start continues from the paused position.
                if (state == State.Paused && (trackIndex == -1 || AudioItem.isSameItem(currentItem, playlist.getItem(trackIndex)))) {
                    player.start();
                    setState(State.Playing);
                } else {
                    playOrStepOn(trackIndex);
                }
            }
        } else if (getPauseAction().equals(action)) {
            // Ignored while preparing or stopped, since the player can pause only once started.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // previous has already moved the current index when it returns anything but -1, so
            // play reads it back.
            if (playlist != null && playlist.previous() != -1) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            // MANUAL, so ONE_TRACK repeat doesn't hold the user on the same song.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL) != -1) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system won't restart the service after killing it; playback needs a new command.
        return START_NOT_STICKY;
    }

    /**
     * Both routes end in takePlaylist; a playlist no service waits for is ignored.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        takePlaylist(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        takePlaylist(playlist);
    }

    //On the main thread, the service waiting for this playlist takes it and plays the song it was asked for
    private static void takePlaylist(final Playlist loaded) {
        // Posting moves the handover to the main thread, where onStartCommand also runs, so the
        // service's fields are not changed from two threads.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = waitingService;
                // Only a matching id ends the wait; a playlist loaded for another id leaves it in
                // place.
                if (service != null && loaded != null && ObjectUtils.equal(service.waitingPlaylistId, loaded.id)) {
                    waitingService = null;
                    service.playlist = loaded;
                    service.playOrStepOn(service.waitingTrackIndex);
                }
            }
        });
    }

    //Without a song, start at the next one of the play order
    private void playOrStepOn(int trackIndex) {
        // With no valid index the order decides: sequential, five songs, current 2 gives next
        // index 3; at the end without ALL_TRACKS next gives -1, and play(-1) does nothing.
        play(playlist.isValidIndex(trackIndex) ? trackIndex : playlist.next(Playlist.AdvanceMode.MANUAL));
    }

    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        // An invalid index leaves the current player and song untouched.
        if (item == null) {
            return;
        }
        // The old player is released first, so at most one MediaPlayer exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Bundled songs are read under the playlist's folder; the player no longer needs
                // the descriptor once setDataSource returns.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                //A downloaded song plays from its cache file, any other is streamed
                AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
                // An entry in the map isn't enough: the file must still exist on disk, or the song
                // is streamed.
                if (map != null && map.isDownloaded(item.uri) && new File(map.getPath(item.uri)).exists()) {
                    player.setDataSource(map.getPath(item.uri));
                } else {
                    streaming = true;
                    player.setDataSource(item.uri);
                }
            }
        } catch (IOException e) {
            // An I/O failure stops the service and broadcasts the error before any track-changed
            // broadcast.
            fail();
            return;
        }
        // Sent before preparing, so listeners show the new title while the state is Preparing.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(State.Preparing);
        // onPrepared or onError follows once preparation finishes.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // startPosition is used once and cleared, so the next song starts at 0.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
            startPosition = 0;
        }
        mediaPlayer.start();
        setState(State.Playing);
    }

    //A finished song is followed as the repeat mode and the play order say
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // AUTOMATIC lets ONE_TRACK replay the same index; -1 at the order's end without ALL_TRACKS
        // stops the service.
        int index = (playlist != null) ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if (index != -1) {
            play(index);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer doesn't also call onCompletion
        // for it.
        return true;
    }

    private void fail() {
        // The message is built before stop, which clears currentItem.
        String message = getString(R.string.unable_to_play, currentItem.title);
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist, so a saved playlist remembers whether it was playing, as
            // setPlayWhenReady checks.
            playlist.playerState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    //A playlist that was playing when it was saved resumes by itself, from startPosition, only when asked to
    public void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady && isStopped() && playlist != null && playlist.playerState == State.Playing) {
            play(playlist.getCurrentIndex());
        }
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * -1 while preparing or stopped, as there is then no prepared player to ask.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // The broadcast carries the position asked for, not one read back from the player.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public String getNowPlayingText() {
        return (currentItem != null) ? currentItem.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Compared with the command's action in onStartCommand.
     */
    public String getPlayAction() {
        return "com.belvidex.songs.lasthits.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.belvidex.songs.lasthits.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.belvidex.songs.lasthits.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.belvidex.songs.lasthits.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.belvidex.songs.lasthits.audio.action.NEXT";
    }
}
