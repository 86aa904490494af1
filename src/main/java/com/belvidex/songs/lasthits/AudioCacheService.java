/*
 * Runs an Android service that owns the current audio cache map and hands downloads, cache saves,
 * cache loads and cross-cache updates to separate worker services, then follows their outcome
 * through local broadcasts. Clients reach it by binding or by start intents; each request starts a
 * worker with extras and records what is in flight in pendingSaveFilename, loadingFilename,
 * pendingDownloads and activeDownloads. Four inner receivers, registered in onCreate and
 * unregistered in onDestroy, match each worker broadcast against that state, update the current
 * AudioCacheMap and re-broadcast a result under the AudioCache action prefix. A static registry
 * maps cache filenames to maps across instances, and lastChangeTime versus lastSaveTime decides
 * whether a save is due.
 */
package com.belvidex.songs.lasthits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a bound service, where clients call its methods directly, and as a started service
 * driven by action intents. It stays in the foreground while downloads it started are running.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the cache file behind cacheMap, or empty when no cache is open. SAVE_CACHE and
     * LOAD_CACHE fall back to it, and each download is tagged with it so receivers can tell
     * whether an event belongs to the open cache.
     */
    String currentFilename = "";

    /**
     * Filename whose load waits for the running save to finish. Every save outcome (saved,
     * cancelled, error) starts loadCache on it and clears it.
     */
    private String queuedFilename = "";
    /**
     * Filename of the save in flight, or empty when none. It is null until onCreate registers the
     * saver receiver, which is harmless because the checks compare with equals on the other
     * string.
     */
    private String pendingSaveFilename;
    /**
     * Filename of the load in flight, or empty when none. loadCache refuses to start a second load
     * of the same name, and loader results are only accepted for this name.
     */
    private String loadingFilename;
    /**
     * Both fields are wall-clock milliseconds. Any item state change or completed load stamps
     * lastChangeTime, and only a SAVED result stamps lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * A null receiver means it is not registered; onCreate registers only null ones and onDestroy
     * unregisters and nulls them again.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update changes the text
     * and bar of the same builder before rebuilding.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Downloads started by this service whose end has not been seen. download() adds one, and each
     * end event judged to come from this service subtracts one. Reaching zero clamps the count,
     * saves pending changes and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Source URIs with a download in flight, so repeated requests for the same URI are absorbed.
     * It is null rather than empty whenever no download is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional extra listener; serviceListener forwards every item state change to it when it is
     * non-null.
     */
    private StatusListener listener;

    /**
     * Registry of cache maps keyed by cache filename, created lazily by putCacheMap. Being static,
     * it is shared by every instance in the process and outlives any single service.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Attached as the delete callback to every map this service adopts. It turns the map's result
     * into a DELETED broadcast or an ERROR broadcast whose message names the path that could not
     * be removed.
     */
    private AudioCacheMap.DeleteCallback cacheListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map of the open cache. setCurrentFile and a merging load replace it, closeCache swaps in the
     * shared emptyMap placeholder, and onDestroy sets it to null, which is why the public
     * accessors test for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);

    /**
     * Assigned in onCreate, so every broadcast helper below depends on onCreate having run first.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Installed as the status listener of the current map. Stamping lastChangeTime here is what
     * makes hasPendingChanges true after any item change; it then broadcasts STATUS_CHANGE and
     * forwards to the optional listener.
     */
    private StatusListener serviceListener = new StatusListener() {
        @Override
        public final void onItemStateChanged(String key, CacheItem.State value) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, value);
            if (listener != null) {
                listener.onItemStateChanged(key, value);
            }
        }
    };

    public AudioCacheService() {
        super();
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance, giving the client direct access
     * to its methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;   // so that onRebind() is called on later binds
    }

    /**
     * Prepares broadcasting and notifications, gives the current map its status listener and
     * registers the four worker receivers. Each registration is guarded by a null check, so a
     * receiver is never registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" must match the id
        // used in getNotificationBuilder; the channel is low importance, hidden on the lock screen
        // and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared emptyMap placeholder is replaced by a fresh map, so the
        // listener set next is never attached to the shared placeholder.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(cacheListener);
        }
        cacheMap.statusListener = serviceListener;

        // Listens for the five FileDownloader actions. Adding CATEGORY_DEFAULT lets broadcasts
        // that carry that category still match, since every category on an intent must also be in
        // the filter.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.belvidex.songs.lasthits.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.belvidex.songs.lasthits.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.belvidex.songs.lasthits.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.belvidex.songs.lasthits.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.belvidex.songs.lasthits.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // Registering the saver receiver also resets pendingSaveFilename, so no stale name blocks
        // the first startSaving.
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.belvidex.songs.lasthits.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.belvidex.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.belvidex.songs.lasthits.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                pendingSaveFilename = "";
            }
        }

        // Likewise resets loadingFilename so the first loadCache of any file is allowed.
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.belvidex.songs.lasthits.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.belvidex.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.belvidex.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.belvidex.songs.lasthits.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        // Listens for the outcomes of SET_DOWNLOADED requests sent to AudioCacheUpdater for caches
        // that were not open.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.belvidex.songs.lasthits.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.belvidex.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.belvidex.songs.lasthits.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Unregistering first means no worker result can reach the receivers after teardown begins.
     * pendingSaveFilename is cleared before saveIfChanged, so the final save is not refused as a
     * duplicate even when a save of the same file was still running.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is nulled below, because startSaving needs both the map and
        // currentFilename.
        saveIfChanged();

        // The map may still sit in the static registry, so its listeners are detached to stop it
        // calling back into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Dispatches on the intent action. START only keeps the service started; START_NOT_STICKY
     * means the system does not restart it after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.belvidex.songs.lasthits.AudioCache.action.START")) {
            if (action.equals("com.belvidex.songs.lasthits.AudioCache.action.SAVE_CACHE")) {
                // A missing or empty FILENAME extra falls back to the open cache. If both are
                // empty, startSaving ignores the request.
                String pendingSave = intent.getStringExtra("com.belvidex.songs.lasthits.extra.FILENAME");
                if ((pendingSave == null || pendingSave.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                    pendingSave = currentFilename;
                }

                // Without ONLY_IF_CHANGED the save always starts; with it set to true the save
                // starts only when changes were made since the last successful save.
                if (!intent.getBooleanExtra("com.belvidex.songs.lasthits.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
                    saveCache(pendingSave);
                }
            } else if (action.equals("com.belvidex.songs.lasthits.AudioCache.action.LOAD_CACHE")) {
                // Same fallback as for saving; loadCache then ignores an empty name or a file
                // already being loaded.
                String loadFilename = intent.getStringExtra("com.belvidex.songs.lasthits.extra.FILENAME");
                if ((loadFilename == null || loadFilename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                    loadFilename = currentFilename;
                }
                loadCache(loadFilename);
            } else if (action.equals("com.belvidex.songs.lasthits.AudioCache.action.SET_ITEM")) {
            } else if (action.equals("com.belvidex.songs.lasthits.AudioCache.action.DOWNLOAD")) {
                // A missing FROM_URI yields null, which download rejects by returning false;
                // missing booleans default to false.
                String from = intent.getStringExtra("com.belvidex.songs.lasthits.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.belvidex.songs.lasthits.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.belvidex.songs.lasthits.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.belvidex.songs.lasthits.extra.AUTOPLAY_INTENT");

                download(from, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.belvidex.songs.lasthits.AudioCache.action.DELETE")) {
                // delete rejects a null or empty key in the same way.
                String from = intent.getStringExtra("com.belvidex.songs.lasthits.extra.FROM_URI");
                delete(from);
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Saves the current map unconditionally, apart from the duplicate and empty-name checks in
     * startSaving.
     */
    void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Used on teardown and whenever the last running download ends.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * The save intent carries only the filename, so the map is placed in the static registry under
     * that name first. A request for a different file while one save runs is allowed, and
     * pendingSaveFilename then tracks only the newest, so the saver receiver ignores results for
     * the earlier one. ContextCompat uses startForegroundService on API 26 and later, and
     * startService before that.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(pendingSaveFilename)) {
            Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            saveIntent.putExtra("com.belvidex.songs.lasthits.extra.FILENAME", filename);
            pendingSaveFilename = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
        }
    }

    /**
     * With no registered map for the name, a fresh map is made, registered and filled by an
     * asynchronous load, and copyFromCurrent is not used. Otherwise the registered map is adopted;
     * for example, with map M registered for "a.cache" and current map C, M gets both listeners,
     * takes C's items when copying, and becomes current. An empty name leaves a fresh unregistered
     * map, since putCacheMap and loadCache both ignore it.
     */
    void setCurrentFile(String filename, boolean copyFromCurrent) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(cacheListener);
            cacheMap.statusListener = serviceListener;
            putCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            map.deleteCallback = cacheListener;
            map.statusListener = serviceListener;
            if (copyFromCurrent && cacheMap != null && map != cacheMap) {
                map.moveFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Acts only on the open cache. Its listeners are detached and the shared emptyMap placeholder
     * becomes current, so later item calls go to the placeholder until setCurrentFile or onCreate
     * supplies a real map.
     */
    void closeCache(String filename) {
        if (filename != null && filename.equals(currentFilename)) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
            //A pending save still reads the map from the registry
            if (!filename.equals(pendingSaveFilename)) {
                putCacheMap(filename, null);
            }
            cacheMap = AudioCacheMap.emptyMap;
            currentFilename = "";
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        AudioCacheMap result = null;

        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }

        return result;
    }

    /**
     * A null map removes the entry and an empty name is ignored. Those checks also keep nulls out
     * of the ConcurrentHashMap, which rejects null keys and values.
     */
    public static void putCacheMap(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Shorthand for a download without overwrite or autoplay.
     */
    public boolean queueDownload(String from) {
        return download(from, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when a cached copy still exists on disk, or
     * when a new download was started. It returns false when there is no map, the URI is empty, or
     * the device is offline.
     */
    public boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(from)) return true;

        if (cacheMap != null && from != null && from.length() > 0) {

            // A cached entry whose file has vanished from disk falls through and is downloaded
            // again; overwrite skips this shortcut entirely.
            if (!overwrite && cacheMap.isCached(from)) {
                String downloadPath = cacheMap.getPath(from);

                File sourceFile = new File(downloadPath);
                if (sourceFile.exists()) {
                    cacheMap.setItemState(from, CacheItem.State.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.belvidex.songs.lasthits.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.belvidex.songs.lasthits.extra.FROM_URI", from);
                    intent.putExtra("com.belvidex.songs.lasthits.extra.TO_PATH", downloadPath);

                    localBroadcastManager.sendBroadcast(intent);

                    return true;
                }
            }

            // The connection check comes after the cache shortcut, so cached files are still
            // reported while offline.
            if (!NetworkUtils.isOnline()) {
                return false;
            }

            cacheMap.setItemState(from, CacheItem.State.QUEUED);

            // mkdirs returns false when the directory already exists, so its result is not
            // checked.
            File downloadDirectory = new File(cacheMap.getDirectory());
            downloadDirectory.mkdirs();

            // The path is stored in the map first because the intent below reads it back through
            // getPath.
            final String path = cacheMap.createPath(from);
            cacheMap.setPath(from, path);

            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.belvidex.songs.lasthits.extra.FROM_URI", from);
            downloadIntent.putExtra("com.belvidex.songs.lasthits.extra.TO_PATH", cacheMap.getPath(from));
            downloadIntent.putExtra("com.belvidex.songs.lasthits.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.belvidex.songs.lasthits.extra.AUTOPLAY", autoplay);
            // Tags the download with the cache that was open at request time; receivers compare it
            // with currentFilename when events arrive, possibly after the user has opened another
            // cache.
            downloadIntent.putExtra("com.belvidex.songs.lasthits.extra.AUDIO_CACHE_FILENAME", currentFilename);
            downloadIntent.putExtra("com.belvidex.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoplayIntent != null) {
                downloadIntent.putExtra("com.belvidex.songs.lasthits.extra.AUTOPLAY_INTENT", autoplayIntent);
            }

            // The downloader always gets false here; the overwrite argument only decides whether
            // the cache shortcut above is skipped.
            downloadIntent.putExtra("com.belvidex.songs.lasthits.extra.OVERWRITE", false);

            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.belvidex.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            // The content text starts empty and is filled with the file name by PROGRESS events.
            // The shared notification id makes progress updates replace this notification.
            Notification downloadNotification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            activeDownloads++;

            // Entering the foreground before starting the downloader keeps the service running for
            // the length of the download; repeated calls just refresh the same notification.
            startForeground(R.id.audio_download_notification, downloadNotification);

            startService(downloadIntent);

            // Recorded after the worker starts, so a second request for the same URI returns true
            // at the top of this method.
            addPendingDownload(from);

            return true;
        }

        return false;
    }

    /**
     * Ignores an empty name or a file whose load is already in flight. Clearing a matching
     * queuedFilename keeps the file from being loaded a second time when the running save ends.
     */
    void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.belvidex.songs.lasthits.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loadIntent);

            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * These item calls forward to the current map and do nothing when it is null.
     */
    public void setItemPinned(String key, boolean isPinned) {
        if (cacheMap != null) {
            cacheMap.setItemPinned(key, isPinned);
        }
    }

    public void setItemState(String key, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setItemState(key, state);
        }
    }

    public void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setItemProgress(key, progress);
        }
    }

    public boolean isDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    public boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * With no map the caller gets CacheItem.empty() rather than null; getPath below likewise
     * returns an empty string.
     */
    public CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public String getPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Returns false when there is no map, the key is empty, NetworkUtils reports no connection, or
     * the key is not cached; otherwise true. A present file is removed asynchronously, and the
     * item is unpinned and reset to READY.
     */
    public boolean delete(final String from) {
        if (cacheMap != null && from != null && from.length() > 0) {
            if (!NetworkUtils.isOnline()) {
                return false;
            }

            if (cacheMap.isCached(from)) {
                final String downloadPath = cacheMap.getPath(from);
                if (downloadPath != null && downloadPath.length() > 0) {
                    File sourceFile = new File(downloadPath);
                    if (sourceFile.exists()) {
                        // The callback reads the cacheMap field when the task completes, so it
                        // updates whichever map is current at that moment.
                        FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.CompletionCallback() {
                            @Override
                            public void onComplete(boolean result) {
                                if (result) {
                                    cacheMap.setItemPinned(from, false);
                                    cacheMap.setItemState(from, CacheItem.State.READY);
                                    broadcastDeleted(from, downloadPath);
                                } else {
                                    broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, downloadPath));
                                }
                            }
                        });

                        fileDeleteTask.execute(downloadPath);

                        return true;
                    } else {
                        cacheMap.setItemPinned(from, false);
                        cacheMap.setItemState(from, CacheItem.State.READY);
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Reads a per-cache flag from private preferences named "AudioCacheService"; for "a.cache" the
     * key is "notfound_a.cache". An empty name always gives false.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;

        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean("notfound_" + filename, false);
            }
        }

        return result;
    }

    /**
     * Sets the flag that isNotFound reads. apply() writes in the background, but the in-memory
     * preferences reflect the change at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * True when a change came after the last successful save; for example, a change at 1500 ms
     * after a save at 1000 ms gives true.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Created on first use on the "audio_cache" channel made in onCreate. It is ongoing, alerts
     * only once and hides its timestamp; later calls reuse and modify the same builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each FileDownloader action is tested in its own branch. An event counts for the open cache
     * when it is tagged with currentFilename or when the current map reports the key through
     * isDownloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A missing AUDIO_CACHE_FILENAME extra leaves this false.
            boolean isCurrentFile = false;
            String eventAudioFilename = intent.getStringExtra("com.belvidex.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
            if (eventAudioFilename != null && eventAudioFilename.equals(currentFilename)) {
                isCurrentFile = true;
            }

            if ("com.belvidex.songs.lasthits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.belvidex.songs.lasthits.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    // invalid if for different audioCache or not contained in current one
                    if (isCurrentFile || cacheMap.isDownloaded(key)) {
                        String localPath = intent.getStringExtra("com.belvidex.songs.lasthits.extra.TO_PATH");

                        // Also records the key as pending, which covers downloads not started by
                        // this instance, before telling clients.
                        cacheMap.setItemState(key, CacheItem.State.DOWNLOADING);
                        addPendingDownload(key);
                        broadcastDownloading(key, localPath);
                    }
                }
            }

            if ("com.belvidex.songs.lasthits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.belvidex.songs.lasthits.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // invalid if for different audioCache or not contained in current one
                    boolean eventAudioCacheContainsItem = isCurrentFile || cacheMap.isDownloaded(key);

                    if (eventAudioCacheContainsItem) {
                        String localPath = intent.getStringExtra("com.belvidex.songs.lasthits.extra.TO_PATH");
                        // Setting the state also fires STATUS_CHANGE through serviceListener, in
                        // addition to the DOWNLOADED broadcast sent below.
                        cacheMap.setItemPinned(key, true);
                        cacheMap.setItemState(key, CacheItem.State.DOWNLOADED);

                        // A cancelled PendingIntent is ignored, so autoplay is skipped without
                        // affecting the rest of the bookkeeping.
                        if (intent.getBooleanExtra("com.belvidex.songs.lasthits.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.belvidex.songs.lasthits.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Must be computed before the key is removed from pendingDownloads below,
                        // since the removal would make isPendingDownload false.
                        boolean eventIsFromThisService = isCurrentFile || isPendingDownload(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, localPath);

                        // Only downloads counted by this service lower the counter. When it
                        // reaches zero, pending changes are saved and stopForeground(true) removes
                        // the download notification.
                        if (eventIsFromThisService) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whether or not the branch above did. When the event's cache is not the
                    // open one, the request goes to AudioCacheUpdater.
                    boolean tryPersistLocalPath = false;
                    String persistPath = null;
                    // Mark the item within its own audio cache even when that cache is not the current one
                    if (!isCurrentFile) {
                        persistPath = intent.getStringExtra("com.belvidex.songs.lasthits.extra.TO_PATH");
                        if (eventAudioFilename != null && !eventAudioFilename.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                persistPath != null && !persistPath.isEmpty()) {
                            tryPersistLocalPath = true;
                        }
                    }

                    if (tryPersistLocalPath) {
                        Intent updateDownloadIntent = new Intent("com.belvidex.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                        // All download extras are copied, including AUTOPLAY and AUTOPLAY_INTENT,
                        // and KEY and PATH are added because those are the names
                        // AudioCacheUpdaterReceiver reads from the updater's results.
                        updateDownloadIntent.putExtras(intent.getExtras());
                        updateDownloadIntent.putExtra("com.belvidex.songs.lasthits.extra.AUDIO_CACHE_FILENAME", eventAudioFilename);
                        updateDownloadIntent.putExtra("com.belvidex.songs.lasthits.extra.KEY", key);
                        updateDownloadIntent.putExtra("com.belvidex.songs.lasthits.extra.PATH", persistPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateDownloadIntent);
                    }
                }
            }

            // Progress updates only the notification; counters and item state are untouched.
            if ("com.belvidex.songs.lasthits.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.belvidex.songs.lasthits.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // invalid if for different audioCache or not contained in current one
                    if (isCurrentFile || cacheMap.isDownloaded(key)) {

                        long progress = intent.getLongExtra("com.belvidex.songs.lasthits.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.belvidex.songs.lasthits.extra.TOTAL_BYTES", 0L);
                        String filename = "";

                        // Keeps the text after the last separator, falling back to a backslash
                        // only when there is no slash; for example "/music/cache/song.mp3" shows
                        // as "song.mp3", and a path without separators is shown whole.
                        String path = intent.getStringExtra("com.belvidex.songs.lasthits.extra.TO_PATH");
                        if (path != null) {
                            filename = path;
                            int sep = filename.lastIndexOf('/');
                            if (sep < 0) {
                                sep = filename.lastIndexOf('\\');
                            }
                            if (sep >= 0) {
                                filename = filename.substring(sep + 1);
                            }
                        }

                        Notification downloadNotification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        notificationManager.notify(R.id.audio_download_notification, downloadNotification);
                    }
                }
            }

            // The CANCELLED state reaches clients only as a STATUS_CHANGE through serviceListener;
            // the counting mirrors the DOWNLOADED branch.
            if ("com.belvidex.songs.lasthits.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.belvidex.songs.lasthits.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // invalid if for different audioCache or not contained in current one
                    if (isCurrentFile || cacheMap.isDownloaded(key)) {
                        cacheMap.setItemState(key, CacheItem.State.CANCELLED);

                        boolean eventIsFromThisService = isCurrentFile || isPendingDownload(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (eventIsFromThisService) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.belvidex.songs.lasthits.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.belvidex.songs.lasthits.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // invalid if for different audioCache or not contained in current one
                    if (isCurrentFile || cacheMap.isDownloaded(key)) {
                        cacheMap.setItemState(key, CacheItem.State.ERROR);

                        // Forwards the downloader's message when it has one, otherwise sends the
                        // generic error broadcast.
                        String errorMessage = intent.getStringExtra("com.belvidex.songs.lasthits.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastError(errorMessage);
                        } else {
                            broadcastError();
                        }

                        // As in the other end events, this is read before the key leaves
                        // pendingDownloads.
                        boolean eventIsFromThisService = isCurrentFile || isPendingDownload(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (eventIsFromThisService) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts only results for pendingSaveFilename. Every outcome clears it and starts the queued
     * load, but only SAVED stamps lastSaveTime, so after a cancel or error hasPendingChanges stays
     * true and a later saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvidex.songs.lasthits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.belvidex.songs.lasthits.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    pendingSaveFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.belvidex.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.belvidex.songs.lasthits.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    broadcastCancelled(filename);
                    pendingSaveFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.belvidex.songs.lasthits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.belvidex.songs.lasthits.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    broadcastError();
                    pendingSaveFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. LOADED works in two modes chosen by MERGE_AND_DELETE; the other
     * results report to clients only for the file currently being loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvidex.songs.lasthits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.belvidex.songs.lasthits.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge mode needs a registered map for a file other than the open one. For
                    // example, with "main" open and "old" loaded, the map from "old" takes main's
                    // items, becomes current and is registered as "main"; the "old" file in app
                    // storage is deleted, flagged not-found and dropped from the registry under
                    // its own name.
                    if (intent.getBooleanExtra("com.belvidex.songs.lasthits.extra.MERGE_AND_DELETE", false)) {
                        boolean mergeAndDeleteSuccess = false;
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap otherCacheMap = getCacheMap(filename);
                            if (otherCacheMap != null) {
                                otherCacheMap.deleteCallback = cacheListener;
                                otherCacheMap.statusListener = serviceListener;
                                if (otherCacheMap != cacheMap && cacheMap != null) {
                                    otherCacheMap.moveFrom(cacheMap);
                                }
                                cacheMap = otherCacheMap;
                                putCacheMap(currentFilename, cacheMap);

                                File otherCacheFile = getFileStreamPath(filename);
                                final String otherCachePath = otherCacheFile.getAbsolutePath();
                                if (otherCacheFile.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.CompletionCallback() {
                                        @Override
                                        public void onComplete(boolean result) {
                                            if (!result) {
                                                broadcastErrorMessage(otherCachePath, getString(R.string.unable_to_delete_file, otherCachePath));
                                            }
                                        }
                                    });

                                    fileDeleteTask.execute(otherCachePath);
                                }

                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                mergeAndDeleteSuccess = true;
                            }
                        }

                        // Stamping lastChangeTime makes the next saveIfChanged write the merged
                        // items under the open cache's name.
                        if (mergeAndDeleteSuccess) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load is applied only if its file is still the open cache.
                        // setCurrentFile then adopts the registered map and moves in items
                        // gathered by the interim map meanwhile, and the change stamp makes those
                        // items count as unsaved.
                        if (filename.equals(currentFilename)) {
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }

            if ("com.belvidex.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.belvidex.songs.lasthits.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // In merge mode a missing file is only recorded through markNotFound, without telling
            // clients; otherwise an error is broadcast when the name matches the load in flight.
            if ("com.belvidex.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.belvidex.songs.lasthits.extra.FILENAME");

                if (intent.getBooleanExtra("com.belvidex.songs.lasthits.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            // Errors from merge-mode loads are not reported to clients.
            if ("com.belvidex.songs.lasthits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.belvidex.songs.lasthits.extra.FILENAME");
                if (!intent.getBooleanExtra("com.belvidex.songs.lasthits.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles outcomes of SET_DOWNLOADED requests. When the original DOWNLOADED event did not
     * apply to the open map, its key was left in pendingDownloads, so these results are where the
     * counter drops for such downloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvidex.songs.lasthits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.belvidex.songs.lasthits.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.belvidex.songs.lasthits.extra.PATH");
                    // Autoplay is sent from here, using the extras in the updater's result.
                    if (intent.getBooleanExtra("com.belvidex.songs.lasthits.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.belvidex.songs.lasthits.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // CANCELLED and ERROR from the updater only settle the counting for keys still
            // pending; nothing is broadcast to clients.
            if ("com.belvidex.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.belvidex.songs.lasthits.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.belvidex.songs.lasthits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.belvidex.songs.lasthits.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Reports a cancelled save or load of the named cache file.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.belvidex.songs.lasthits.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvidex.songs.lasthits.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a finished download with its source URI and local path.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.belvidex.songs.lasthits.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvidex.songs.lasthits.extra.FROM_URI", from);
        intent.putExtra("com.belvidex.songs.lasthits.extra.TO_PATH", to);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * All three error helpers share one action, so receivers tell them apart by extras: this one
     * has ERROR_MESSAGE only, the next has FILE set to an empty string and no message, and
     * broadcastErrorMessage has both.
     */
    final void broadcastError(String message) {
        Intent intent = new Intent();
        intent.setAction("com.belvidex.songs.lasthits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvidex.songs.lasthits.extra.ERROR_MESSAGE", message);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.belvidex.songs.lasthits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvidex.songs.lasthits.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String filename, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.belvidex.songs.lasthits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvidex.songs.lasthits.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.belvidex.songs.lasthits.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a removed cached file with its source URI and former path.
     */
    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.belvidex.songs.lasthits.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvidex.songs.lasthits.extra.FROM_URI", from);
        intent.putExtra("com.belvidex.songs.lasthits.extra.TO_PATH", to);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load or merge of the named cache is applied.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.belvidex.songs.lasthits.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvidex.songs.lasthits.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only when the saver confirms the file under pendingSaveFilename.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.belvidex.songs.lasthits.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvidex.songs.lasthits.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a download that started, with its source URI and target path.
     */
    final void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.belvidex.songs.lasthits.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvidex.songs.lasthits.extra.FROM_URI", from);
        intent.putExtra("com.belvidex.songs.lasthits.extra.TO_PATH", to);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The state travels as its enum name and the item key under the FILE extra; a null state would
     * fail at name().
     */
    final void broadcastStatusChange(String key, CacheItem.State status) {
        Intent intent = new Intent();
        intent.setAction("com.belvidex.songs.lasthits.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvidex.songs.lasthits.extra.STATUS", status.name());
        intent.putExtra("com.belvidex.songs.lasthits.extra.FILE", key);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates the set on first use; adding a key that is already there leaves it unchanged.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Checks null first, so it works while the set is absent and for a null key.
     */
    boolean isPendingDownload(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

}
