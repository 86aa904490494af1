/*
 * Holds a screen's songs and the place within them: the current index, an optional shuffled order
 * of indices and the repeat mode, which previous and next use to choose the next song. Builder
 * makes a playlist from the screen's string arrays and the state the screen saved in its
 * preferences; PlaylistLoader reads and writes a playlist as one JSON object in the app's files;
 * PlaylistExpander rebuilds the song list from new arrays, keeping the current song. AudioService
 * writes the player state into it, so a reloaded playlist knows whether it was playing. One shared
 * Random, made on first shuffle, orders the songs.
 */
package com.belvidex.songs.lasthits;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The songs of a screen, with the current song, the play order and the repeat mode.
 * Its id is the assets folder of its files.
 */
public class Playlist {
    /**
     * Written into each saved file as "version"; load reads it back without checking it.
     */
    private static final int VERSION = 1;
    /**
     * Made lazily by init, which is synchronized so two threads can't each create one.
     */
    private static Random random;

    public enum Kind {
        AUTOMATIC
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * MANUAL is the user's step; AUTOMATIC follows a song that has finished.
     */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Builder and PlaylistExpander set id and folder to the same path; AudioService compares ids
     * and opens assets under folder.
     */
    String id = "";
    String name = "";
    String title = "";
    Builder.Source source = Builder.Source.RESOURCES;
    String folder = "";
    Kind type = Kind.AUTOMATIC;
    int version = VERSION;
    List<AudioItem> items = new ArrayList<>();
    /**
     * Null until shuffled; as shuffle builds it, it holds each index once, and step k of the order
     * plays index shuffleOrder.get(k).
     */
    List<Integer> shuffleOrder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.State playerState = AudioService.State.Stopped;
    /**
     * Kept in step with currentIndex by setCurrentIndex; an index of -1 means no song, and
     * currentTrack is then null.
     */
    AudioItem currentTrack;
    int currentIndex = -1;
    /**
     * Reset to 0 by previous and next, and when an expander loses the current song.
     */
    int position;

    Playlist() {
    }

    /**
     * The playlist that the loader read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // Copies the loader's playlist field by field, sharing its lists rather than copying them;
        // setCurrentIndex recomputes currentTrack, which load leaves unset.
        Playlist loaded = loader.playlist;
        id = loaded.id;
        name = loaded.name;
        title = loaded.title;
        source = loaded.source;
        folder = loaded.folder;
        type = loaded.type;
        version = loaded.version;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        playerState = loaded.playerState;
        position = loaded.position;
        setCurrentIndex(loaded.currentIndex);
    }

    static synchronized void init() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Whether the playlist can be saved: the app's files folder is writable.
     */
    static boolean isExpandable(Context context) {
        File filesDir = context.getFilesDir();
        // A null folder, one that isn't a directory or a read-only one gives false.
        return filesDir != null && filesDir.isDirectory() && filesDir.canWrite();
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isSame(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    public void shuffle() {
        init();
        List<Integer> order = new ArrayList<>();
        // For example, four songs give [0, 1, 2, 3], which the shuffle may turn into [2, 0, 3, 1].
        for (int i = 0, count = size(); i < count; i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not bounds-checked: an invalid index is stored as is and currentTrack becomes null.
        currentIndex = index;
        currentTrack = getItem(index);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Steps back in the play order; returns the new current index, or -1 at the start unless all songs repeat.
     */
    public int previous() {
        int count = size();
        if (count == 0) {
            return -1;
        }
        // Example, sequential with five songs: current 3 is step 3, so previous goes to index 2.
        // At step 0 ALL_TRACKS wraps to step 4; otherwise -1 is returned and nothing changes. An
        // invalid current index starts at step 0.
        int step = orderPositionOf(currentIndex);
        if (step < 0) {
            step = 0;
        } else if (step > 0) {
            step--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            step = count - 1;
        } else {
            return -1;
        }
        setCurrentIndex(orderAt(step));
        position = 0;
        return currentIndex;
    }

    /**
     * Steps on in the play order; a finished song repeats in ONE_TRACK mode. Returns the new current
     * index, or -1 at the end unless all songs repeat.
     */
    public int next(AdvanceMode mode) {
        int count = size();
        if (count == 0) {
            return -1;
        }
        // ONE_TRACK holds only on an automatic advance; a MANUAL step moves on as usual.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            position = 0;
            return currentIndex;
        }
        // Example, order [2, 0, 3, 1]: current 3 is step 2, so next plays index 1. At index 1, the
        // last step, ALL_TRACKS wraps to index 2; otherwise -1 is returned and the current index
        // stays.
        int step = orderPositionOf(currentIndex);
        if (step < 0) {
            step = 0;
        } else if (step < count - 1) {
            step++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            step = 0;
        } else {
            return -1;
        }
        setCurrentIndex(orderAt(step));
        position = 0;
        return currentIndex;
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // An order whose size no longer matches the songs is rebuilt, since it could name indices
        // that no longer exist; the first lookup after a change may therefore reshuffle.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    private int orderAt(int step) {
        return isShuffled() ? shuffleOrder.get(step) : step;
    }

    private int orderPositionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // An index missing from the order gives -1, which previous and next treat as the start.
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    /**
     * The songs of the playlist arrays; the types are AudioItem.Type names.
     */
    static List<AudioItem> createItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> result = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            // A type name unknown to AudioItem.Type makes valueOf throw IllegalArgumentException;
            // a missing one gives FILE.
            String typeName = valueAt(types, i);
            result.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i),
                    typeName.length() > 0 ? AudioItem.Type.valueOf(typeName) : AudioItem.Type.FILE));
        }
        return result;
    }

    private static String valueAt(String[] values, int index) {
        // A null array, one shorter than files or a null entry gives "", so titles and
        // descriptions may be shorter than files.
        return (values != null && index < values.length && values[index] != null) ? values[index] : "";
    }

    /**
     * Callers set its package fields directly, then call build; the playlist shares the track list
     * rather than copying it.
     */
    public static class Builder {
        public enum Source {
            RESOURCES
        }

        private final Context context;
        private List<AudioItem> tracks = new ArrayList<>();
        String path = "";
        Kind kind = Kind.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        //The screen that owns the playlist
        String ownerClassName = "";
        Source source = Source.RESOURCES;

        public Builder(Context context) {
            this.context = context;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks = createItems(files, titles, descriptions, types);
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.folder = path;
            // Only an Activity context supplies a title; any other gives "".
            playlist.title = (context instanceof Activity) ? ((Activity) context).getTitle().toString() : "";
            playlist.name = playlist.title;
            playlist.source = source;
            playlist.type = kind;
            playlist.items = tracks;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // SHUFFLE makes a fresh order at build time.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            //The player state and current track that the screen saved
            if (context instanceof Activity) {
                // Preferences belong to this activity; a stored index isn't checked against the
                // song count, and an unknown state name makes valueOf throw.
                SharedPreferences prefs = ((Activity) context).getPreferences(Context.MODE_PRIVATE);
                playlist.playerState = AudioService.State.valueOf(
                        prefs.getString("playerState", AudioService.State.Stopped.name()));
                playlist.setCurrentIndex(prefs.getInt("currentTrack", -1));
            }
            return playlist;
        }
    }

    /**
     * Reads a playlist from its JSON file in the app's files, or writes one.
     */
    public static class PlaylistLoader {
        public enum LoadState {
            PENDING,
            RUNNING,
            COMPLETED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile, so CANCELLED set from another thread is seen between reads.
         */
        volatile LoadState state = LoadState.PENDING;
        //When the file was saved
        long timestamp;
        Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // Reads 8 KB at a time and checks for a cancel after each block.
                for (int count; (count = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, count);
                }
            }
            // A cancelled load leaves playlist as it was and the state CANCELLED.
            if (isCancelled()) {
                return;
            }
            // Every key but artist, album, year and shuffleOrder is required; a missing key or
            // unknown enum name sets FAILED, while an I/O error is thrown with the state still
            // RUNNING.
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                timestamp = json.getLong("timestamp");
                loaded.version = json.getInt("version");
                loaded.id = json.getString("id");
                loaded.name = json.getString("name");
                loaded.title = json.getString("title");
                loaded.source = Builder.Source.valueOf(json.getString("source"));
                loaded.folder = json.getString("folder");
                loaded.type = Kind.valueOf(json.getString("type"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.playerState = AudioService.State.valueOf(json.getString("playerState"));
                loaded.position = json.getInt("position");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    AudioItem audioItem = new AudioItem(item.getString("uri"), item.getString("title"),
                            item.getString("description"), AudioItem.Type.valueOf(item.getString("type")));
                    // optString gives "" when the key is absent.
                    audioItem.artist = item.optString("artist");
                    audioItem.album = item.optString("album");
                    audioItem.year = item.optString("year");
                    loaded.items.add(audioItem);
                }
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    loaded.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        loaded.shuffleOrder.add(order.getInt(i));
                    }
                }
                // Stored directly with currentTrack unset; the Playlist(loader, context)
                // constructor derives it.
                loaded.currentIndex = json.getInt("currentIndex");
                // The loader's playlist is replaced only after every field has parsed.
                playlist = loaded;
                state = LoadState.COMPLETED;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = LoadState.FAILED;
            }
        }

        public void save(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // Taken at save time and kept in the loader as well as the file.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("version", playlist.version);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("source", playlist.source.name());
                json.put("folder", playlist.folder);
                json.put("type", playlist.type.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("playerState", playlist.playerState.name());
                json.put("position", playlist.position);
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.put("uri", audioItem.uri);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("type", audioItem.type.name());
                    item.put("artist", audioItem.artist);
                    item.put("album", audioItem.album);
                    item.put("year", audioItem.year);
                    items.put(item);
                }
                json.put("items", items);
                // Left out when never shuffled; load then leaves the order null.
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                // UTF-8 bytes, matching the decoding in load; the stream is left open for the
                // caller.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist anew from its arrays, keeping the current song where it is still present.
     */
    public static class PlaylistExpander {
        public enum ExpandState {
            PENDING,
            RUNNING,
            COMPLETED,
            CANCELLED
        }

        private final String id;
        private final String title;
        volatile ExpandState state = ExpandState.PENDING;
        List<AudioItem> tracks;
        AudioItem currentTrack;
        int currentIndex = -1;
        int position;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpandState.RUNNING;
            // The song itself is preferred over the index; when no track is held, the one at a
            // valid currentIndex of the old list is used.
            AudioItem current = currentTrack;
            if (current == null && tracks != null && currentIndex >= 0 && currentIndex < tracks.size()) {
                current = tracks.get(currentIndex);
            }
            tracks = createItems(files, titles, descriptions, types);
            //Without the song itself, its index stays while it is in the list
            if (current != null || currentIndex >= tracks.size()) {
                currentIndex = -1;
            }
            // Example: old list [a, b, c] at index 1 gives b; new list [x, b] finds b at 1; if b
            // is gone the index is -1. With no song, an index of 5 against three new songs becomes
            // -1.
            for (int i = 0; i < tracks.size() && current != null; i++) {
                if (AudioItem.isSameItem(tracks.get(i), current)) {
                    currentIndex = i;
                    break;
                }
            }
            // Losing the current song also loses its position.
            if (currentIndex == -1) {
                position = 0;
            }
            // A cancel during the rebuild keeps CANCELLED, though the tracks have already been
            // replaced.
            if (!isCancelled()) {
                state = ExpandState.COMPLETED;
            }
            return this;
        }

        /**
         * Only id, title, songs, position and current index carry over; the modes stay SEQUENTIAL
         * and OFF and the player state Stopped.
         */
        public Playlist toPlaylist() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = id;
            playlist.title = title;
            playlist.name = title;
            playlist.items = tracks;
            playlist.position = position;
            playlist.setCurrentIndex(currentIndex);
            return playlist;
        }
    }
}
