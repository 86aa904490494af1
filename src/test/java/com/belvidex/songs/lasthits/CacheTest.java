/*
 * Drives the audio cache end to end under Robolectric. A local HTTP server serves the songs, and
 * Host runs the app's services, loopers and background tasks. A local receiver records each listed
 * broadcast from the cache and its downloader. Tests open the launcher screen with a playlist of
 * remote songs and pick context menu groups for a song's position. After the host runs until idle,
 * they check the recorded actions, each item's state, pin and progress, the files on disk and the
 * saved cache files. Before each test, the static cache maps are cleared and a new server starts
 * on a free port.
 */
package com.belvidex.songs.lasthits;

import static com.belvidex.songs.lasthits.CacheItem.State.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The package prefix of every action and extra name; the helpers let tests name these without
     * it.
     */
    private static final String X = "com.belvidex.songs.lasthits.";
    private static final byte[] SONG = new byte[30000];
    /**
     * Every caught broadcast in arrival order; open clears it, so a test sees only the broadcasts
     * that follow its own steps.
     */
    private final List<Intent> got = new ArrayList<>();
    private HttpServer server;
    private Host host;
    private AudioCacheService cache;
    private Audio505412 screen;

    @Before
    public void setUp() throws IOException {
        //A new process: no cache map is held yet
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("other.dat", null);
        // A nonzero last byte lets assertArrayEquals catch a downloaded file that stops short or
        // ends in zeros.
        SONG[SONG.length - 1] = 9;
        //Songs for requests that accept audio, a web page, and a song that never ends
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean endless = path.startsWith("/endless");
            boolean audio = "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept")) && !path.endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html");
            // A length of 0 makes HttpServer send a chunked body with no set length; every other
            // song announces 30000 bytes.
            exchange.sendResponseHeaders(200, endless ? 0 : SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The endless song writes 300 chunks 30 ms apart, about 9 seconds, which leaves
                // time for a cancel to arrive mid-download.
                for (int i = 0; i < (endless ? 300 : 1); i++) {
                    out.write(SONG);
                    out.flush();
                    Thread.sleep(endless ? 30 : 0);
                }
            } catch (IOException | InterruptedException e) {
                //The client hung up
            }
        });
        // A cached pool lets the endless response and other requests be served at the same time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        host = new Host();
        // Host keeps one instance per service class, so this is the same cache the screen binds to
        // and uses.
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : ("FileDownloader.DOWNLOADING FileDownloader.PROGRESS FileDownloader.DOWNLOADED "
                + "FileDownloader.CANCELLED FileDownloader.ERROR AudioCache.DOWNLOADED AudioCache.ALREADY_IN_CACHE "
                + "AudioCache.DELETED AudioCache.ERROR AudioCache.LOADED AudioCacheSaver.SAVED "
                + "AudioCacheLoader.LOADED AudioCacheLoader.FILE_NOT_FOUND AudioCacheUpdater.SAVED").split(" ")) {
            // Each name has a single dot, so FileDownloader.PROGRESS becomes the prefix plus
            // FileDownloader.broadcast.PROGRESS.
            filter.addAction(X + action.replace(".", ".broadcast."));
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    //The last broadcast of that action, named without its prefix
    private Intent last(String action) {
        // Stays null when the action was never sent, which is what assertNotNull checks.
        Intent result = null;
        for (Intent intent : got) {
            if (intent.getAction().equals(X + action.replace(".", ".broadcast."))) {
                result = intent;
            }
        }
        return result;
    }

    private String actions() {
        LinkedHashSet<String> actions = new LinkedHashSet<>();
        for (Intent intent : got) {
            // The LinkedHashSet keeps first-arrival order and collapses repeats, so several
            // PROGRESS broadcasts show up only once.
            actions.add(intent.getAction().substring(X.length()).replace("broadcast.", ""));
        }
        return actions.toString();
    }

    //Opens the app and gives the screen remote songs, as the playlist manager hands a playlist over
    private void open(String... names) throws Exception {
        screen = host.launch();
        String[] files = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = uri(names[i]);
        }
        Playlist.Builder builder = new Playlist.Builder(screen);
        builder.setTracks(files, names, names, null);
        Audio505412_PlaylistManager.setCurrentPlaylist(builder.build());
        // The PLAYLIST_EXPANDED broadcast tells the screen that the current playlist is ready, as
        // the playlist manager would.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent(Audio505412_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"));
        host.run();
        got.clear();
    }

    //Picks the song's context menu items, then lets the app work
    private void menu(int position, int... groups) {
        for (int group : groups) {
            // The item id is the song's position in the playlist. Every group is picked before the
            // host runs, so their effects land together.
            RoboMenuItem item = new RoboMenuItem(position);
            item.setGroupId(group);
            screen.onContextItemSelected(item);
        }
        host.run();
    }

    @Test
    public void downloadsSongAndPlaysIt() throws Exception {
        open("a.mp3");
        //What the device's decoder reads from the downloaded file
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.cacheMap.createPath(uri("a.mp3"))),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A single run covers the download, the save of the cache file and the autoplay.
        menu(0, 11);

        assertEquals("[FileDownloader.DOWNLOADING, FileDownloader.PROGRESS, FileDownloader.DOWNLOADED, "
                + "AudioCache.DOWNLOADED, AudioCacheSaver.SAVED]", actions());
        // The total in the progress broadcast is the server's announced length, 30000.
        assertEquals(SONG.length, last("FileDownloader.PROGRESS").getLongExtra(X + "extra.TOTAL_BYTES", 0));
        CacheItem item = cache.getItem(uri("a.mp3"));
        assertEquals(DOWNLOADED, item.state);
        assertTrue(item.pinned);
        //Where the player finds it
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        assertTrue(map.isDownloaded(uri("a.mp3")));
        File file = new File(map.getPath(uri("a.mp3")));
        // The file sits directly in the cache directory, not in a subfolder.
        assertEquals(cache.cacheMap.getDirectory(), file.getParent());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // The cache map file exists in the app's private files directory.
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());
        //The autoplay intent has the player play the song from its file
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        assertEquals(uri("a.mp3"), player.getCurrentItem().uri);

        got.clear();
        menu(0, 11);
        // A second pick of the same downloaded song sends only ALREADY_IN_CACHE and starts no
        // second download.
        assertEquals("[AudioCache.ALREADY_IN_CACHE]", actions());
    }

    @Test
    public void savesCacheToItsFileAndReadsItBack() throws Exception {
        screen = host.launch();
        // The entries are set directly, with no download, so only saving and loading are being
        // tested.
        cache.setItemState("http://host/song.mp3", DOWNLOADED);
        cache.setItemProgress("http://host/song.mp3", 1234);
        // SAVE_CACHE goes through startService; Host delivers it to the service's onStartCommand.
        host.app.startService(new Intent(X + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.run();
        assertEquals("audio_cache.dat", last("AudioCacheSaver.SAVED").getStringExtra(X + "extra.FILENAME"));

        //Opened anew, as the screen switches cache files
        cache.closeCache("audio_cache.dat");
        cache.setCurrentFile("audio_cache.dat", false);
        host.run();
        assertNotNull(last("AudioCache.LOADED"));
        assertEquals(DOWNLOADED, cache.getItem("http://host/song.mp3").state);
        // The state and progress seen after the reopen match what SAVE_CACHE wrote.
        assertEquals(1234, cache.getItem("http://host/song.mp3").progress);

        Intent load = new Intent(X + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class);
        host.app.startService(load.putExtra(X + "extra.FILENAME", "missing.dat"));
        host.run();
        // A file that was never saved gives FILE_NOT_FOUND with its own name in FILENAME.
        assertEquals("missing.dat", last("AudioCacheLoader.FILE_NOT_FOUND").getStringExtra(X + "extra.FILENAME"));
    }

    @Test
    public void queuesResetsAndDeletesDownload() throws Exception {
        open("b.mp3");
        menu(0, 12);
        File file = new File(cache.getPath(uri("b.mp3")));
        assertTrue(file.exists());
        // The progress is set by hand so that its drop to 0 after the next two picks can be seen.
        cache.setItemProgress(uri("b.mp3"), 5000);
        menu(0, 18, 19);

        assertEquals(0, cache.getItem(uri("b.mp3")).progress);
        assertFalse(file.exists());
        assertFalse(cache.getItem(uri("b.mp3")).pinned);
        // The DELETED broadcast carries the removed file's path in TO_PATH.
        assertEquals(file.getPath(), last("AudioCache.DELETED").getStringExtra(X + "extra.TO_PATH"));
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        open("c.mp3");
        cache.queueDownload(uri("c.mp3"));
        // The download is queued while audio_cache.dat is current, and the file switches before
        // the host runs it.
        cache.setCurrentFile("other.dat", false);
        host.run();

        assertNotNull(last("AudioCacheUpdater.SAVED"));
        assertEquals(uri("c.mp3"), last("AudioCache.DOWNLOADED").getStringExtra(X + "extra.FROM_URI"));
        // The finished song is missing from the now-current map, but audio_cache.dat, saved by the
        // updater, holds it with its file.
        assertFalse(cache.isDownloaded(uri("c.mp3")));
        AudioCacheMap saved = AudioCacheMap.load(host.app, "audio_cache.dat");
        assertEquals(DOWNLOADED, saved.getState(uri("c.mp3")));
        assertTrue(new File(saved.getPath(uri("c.mp3"))).exists());
    }

    @Test
    public void screenSwitchesToSharedCacheMergingOldFileAndSyncsStates() throws Exception {
        //The cache service has another file open, with a song
        cache.setCurrentFile("other.dat", false);
        cache.setItemState("http://host/other.mp3", DOWNLOADED);
        //The screen's own cache file of an earlier version
        AudioCacheMap old = new AudioCacheMap(null);
        old.setItemState("http://host/old.mp3", DOWNLOADED);
        old.save(host.app, "Audio505412_cache.dat");
        screen = host.launch();

        // other.dat was saved on the switch, so its song is kept on disk even though the service
        // now reports NONE for it.
        assertEquals(DOWNLOADED, AudioCacheMap.load(host.app, "other.dat").getState("http://host/other.mp3"));
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertEquals(NONE, cache.getItem("http://host/other.mp3").state);
        assertEquals(DOWNLOADED, cache.getItem("http://host/old.mp3").state);
        assertFalse(host.app.getFileStreamPath("Audio505412_cache.dat").exists());
        // Besides deleting the old file, the cache service records it as not found.
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio505412_cache.dat"));

        //Of the screen's songs, one kept without its file, one downloaded with it
        cache.cacheMap.setPath("last_hit.wav", cache.cacheMap.createPath("last_hit.wav"));
        cache.setItemPinned("last_hit.wav", true);
        String path = cache.cacheMap.createPath("summer_nights.wav");
        cache.cacheMap.setPath("summer_nights.wav", path);
        new File(path).createNewFile();
        cache.setItemState("summer_nights.wav", DOWNLOADED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        //The screen is left and shown again
        screen.onStop();
        screen.onStart();
        host.run();
        assertFalse(cache.getItem("last_hit.wav").pinned);
        assertTrue(cache.getItem("summer_nights.wav").pinned);
    }

    @Test
    public void downloadFailsCancelsAndIsRefused() throws Exception {
        // These are positions 0 to 3 in the order given.
        open("page.html", "endless.mp3", "d.mp3", "e.mp3");
        //A web page is no song
        menu(0, 12);
        assertEquals(ERROR, cache.getItem(uri("page.html")).state);
        assertTrue(last("FileDownloader.ERROR").getStringExtra(X + "extra.ERROR_MESSAGE").contains("text/html"));
        assertNotNull(last("AudioCache.ERROR"));

        // Both groups are picked before the host runs, so the second reaches the endless song
        // while it is still downloading.
        menu(1, 12, 13);
        assertEquals(CANCELLED, cache.getItem(uri("endless.mp3")).state);
        assertNotNull(last("FileDownloader.CANCELLED"));
        // Neither the refused page nor the cancelled song leaves a file in the cache directory.
        assertEquals(0, new File(cache.cacheMap.getDirectory()).list().length);

        //A file that can't be deleted
        menu(2, 12);
        File file = new File(cache.getPath(uri("d.mp3")));
        file.delete();
        // A non-empty directory now stands at the song's path, and File.delete cannot remove it.
        new File(file, "x").mkdirs();
        menu(2, 19);
        assertEquals("Unable to delete " + file.getPath(),
                last("AudioCache.ERROR").getStringExtra(X + "extra.ERROR_MESSAGE"));

        //Offline
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the queued song stays NONE and the cache service leaves the
        // foreground.
        shadowOf(manager).setActiveNetworkInfo(null);
        menu(3, 12);
        assertEquals(NONE, cache.getItem(uri("e.mp3")).state);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
