package com.belvidex.songs.lasthits;

import android.app.ActivityThread;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache's songs by URI: their state, whether they are kept (pinned), their file in the
 * cache folder and the saved position.
 */
public class AudioCacheMap {
    static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean result);
    }

    StatusListener statusListener;
    DeleteCallback deleteCallback;

    private final Map<String, CacheItem> items = Collections.synchronizedMap(new HashMap<String, CacheItem>());

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    //Takes over the other map's songs, which replace those of the same URI here
    void moveFrom(AudioCacheMap other) {
        synchronized (other.items) {
            items.putAll(other.items);
            other.items.clear();
        }
    }

    //Whether the map has an entry for the song
    boolean isCached(String key) {
        return items.containsKey(key);
    }

    //Whether the map holds a file for the song
    boolean isDownloaded(String key) {
        return getItem(key).fileName.length() > 0;
    }

    CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    //The song's file; a key that names no song is taken as the name of a file in the cache folder
    String getPath(String key) {
        CacheItem item = items.get(key);
        String fileName = item != null ? item.fileName : key;
        return fileName != null && fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    //Gives the song its file in the cache folder; a file it had before is deleted
    void setPath(final String key, String path) {
        CacheItem item = getOrCreateItem(key);
        String fileName = new File(path).getName();
        if (!fileName.equals(item.fileName)) {
            final String oldPath = getPath(key);
            item.fileName = fileName;
            changed(key, item);
            if (new File(oldPath).exists()) {
                new FileDeleteTask(new FileDeleteTask.CompletionCallback() {
                    @Override
                    public void onComplete(boolean result) {
                        if (deleteCallback != null) {
                            deleteCallback.onDeleteResult(key, oldPath, result);
                        }
                    }
                }).execute(oldPath);
            }
        }
    }

    //A file name of the song's own: the URI's hash and its last segment
    String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + (name != null ? "_" + name : "")).getPath();
    }

    String getDirectory() {
        //The app's context, as the framework holds it
        Context context = ActivityThread.currentApplication();
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return directory != null ? directory.getPath() : "";
    }

    void setItemState(String key, CacheItem.State state) {
        CacheItem item = getOrCreateItem(key);
        if (item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    void setItemPinned(String key, boolean pinned) {
        CacheItem item = getOrCreateItem(key);
        if (item.pinned != pinned) {
            item.pinned = pinned;
            changed(key, item);
        }
    }

    void setItemProgress(String key, int progress) {
        CacheItem item = getOrCreateItem(key);
        if (item.progress != progress) {
            item.progress = progress;
            changed(key, item);
        }
    }

    private CacheItem getOrCreateItem(String key) {
        synchronized (items) {
            CacheItem item = items.get(key);
            if (item == null) {
                item = new CacheItem();
                items.put(key, item);
            }
            return item;
        }
    }

    private void changed(String key, CacheItem item) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onItemStateChanged(key, item.state);
        }
    }

    //Reads a map from its file in the app's files
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.state = CacheItem.State.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    //Writes the map to its file in the app's files
    void save(Context context, String filename) throws IOException {
        Map<String, CacheItem> snapshot;
        synchronized (items) {
            snapshot = new HashMap<>(items);
        }
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
            }
        }
    }
}
