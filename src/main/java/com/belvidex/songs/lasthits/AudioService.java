package com.belvidex.songs.lasthits;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: signatures only, to be written for real (issue: playback)
public class AudioService extends Service {
    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    public int startPosition;
    private Playlist playlist;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
    }

    public State getState() {
        return State.Stopped;
    }

    public boolean isPlaying() {
        return false;
    }

    public boolean isPaused() {
        return false;
    }

    public boolean isStopped() {
        return true;
    }

    public boolean isPrepared() {
        return false;
    }

    public boolean isStreaming() {
        return false;
    }

    public int getCurrentPosition() {
        return -1;
    }

    public int getDuration() {
        return -1;
    }

    public void seekTo(int position) {
    }

    public String getNowPlayingText() {
        return "";
    }

    public AudioItem getCurrentItem() {
        return null;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    }

    public Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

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
