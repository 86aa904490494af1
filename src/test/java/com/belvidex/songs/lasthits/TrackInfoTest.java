/*
 * Robolectric tests of the Track info menu item on Audio505412, launched through Host, for a
 * bundled asset, a song URL and a live stream. Tags are fed to ShadowMediaMetadataRetriever, and a
 * local HttpServer serves a /7.html status page for streams. Each test selects the item, calls
 * host.run(), then reads the latest dialog's fields through shown. Two latches let one test hold
 * the server's reply until the progress dialog has been cancelled.
 */
package com.belvidex.songs.lasthits;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private String base;
    /**
     * Counted down on the first status request, so a test can wait until the lookup has really
     * reached the server.
     */
    private final CountDownLatch asked = new CountDownLatch(1);
    /**
     * A zero count lets the handler reply at once. A test that must hold the reply swaps in a
     * count of one before serving. It is volatile because the server thread reads it.
     */
    private volatile CountDownLatch answer = new CountDownLatch(0);
    /**
     * Lets tests show that a remembered bad stream, or a cancelled lookup, never makes a second
     * request.
     */
    private volatile int requests;
    private Host host;
    private Audio505412 activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new Host();
        activity = host.launch();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    //The SHOUTcast server's status page
    private void serve(String page) {
        server.createContext("/7.html", exchange -> {
            requests++;
            asked.countDown();
            try {
                // Blocks the server thread until the test releases answer.
                answer.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // The declared length is the character count, which matches the bytes written because
            // every page here is ASCII.
            exchange.sendResponseHeaders(200, page.length());
            exchange.getResponseBody().write(page.getBytes());
            exchange.close();
        });
    }

    /**
     * Passes the uri, station name "Radio One", description "Hits all day." and type through
     * SongMenu.give, then picks the first item, "Track info". The returned dialog is the progress
     * dialog, as the cancelling test's assertSame shows.
     */
    private Dialog trackInfo(String uri, String type) {
        SongMenu.give(host, activity, uri, "Radio One", "Hits all day.", type);
        activity.onContextItemSelected(SongMenu.item(activity, 0, "Track info"));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * A hidden field gives null, so assertNull checks that the dialog left it out.
     */
    private static String shown(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void bundledSongShowsItsTagsAndDescription() throws Exception {
        //The decoder reads the song's part of the package file
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
        // The shadow keys metadata by DataSource, so this builds the same key from the asset's
        // descriptor, offset and length. The transform above turns descriptor and offset into a
        // "package@offset" string.
        AssetFileDescriptor song = activity.getAssets().openFd("Audio505412/playlist_946319_833090_505412/last_hit.wav");
        DataSource source = DataSource.toDataSource(song.getFileDescriptor(), song.getStartOffset(), song.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Last Hit (Radio Edit)");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "The Belvidex");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Hits");

        // Skips SongMenu.give, so the lookup uses the song the activity already holds, which the
        // asserts expect to be the bundled last_hit.wav.
        activity.onContextItemSelected(SongMenu.item(activity, 0, "Track info"));
        host.run();

        assertEquals("Last Hit (Radio Edit)", shown(R.id.title_text));
        assertEquals("The Belvidex", shown(R.id.artist_text));
        assertEquals("Hits", shown(R.id.album_text));
        // No year tag was added, so its field is hidden, and a file shows no stream status.
        assertNull(shown(R.id.year_text));
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("The song that gave the app its name.", shown(R.id.description_text));
    }

    @Test
    public void songByUrlShowsItsTags() throws Exception {
        String url = base + "/songs/night.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_TITLE, "Night Song");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, "2019");

        trackInfo(url, "FILE");
        host.run();

        assertEquals("Night Song", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertEquals("2019", shown(R.id.year_text));
        assertEquals("Hits all day.", shown(R.id.description_text));
    }

    @Test
    public void liveStreamShowsItsServerStatus() throws Exception {
        // Worked example from the asserts below: 3 listeners, 1 for online, 9 peak, 100 max, 2
        // unique, 128 kbps. Everything after the sixth comma is the title, so "Night Song, Live"
        // keeps its comma.
        serve("<html><body>3,1,9,100,2,128,Night Song, Live</body></html>");

        trackInfo(base + "/;", "LIVE_STREAM");
        host.run();

        // The station name and the current song are joined by a blank line.
        assertEquals("Radio One\n\nNight Song, Live", shown(R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 9\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
        assertEquals("Hits all day.", shown(R.id.description_text));
    }

    @Test
    public void streamServerWithoutStatusIsRememberedAsBad() throws Exception {
        // The page has no comma list, so no status can be read from it.
        serve("<html><body>Welcome</body></html>");

        trackInfo(base + "/;", "LIVE_STREAM");
        host.run();
        trackInfo(base + "/;", "LIVE_STREAM");
        host.run();

        assertEquals(base + "/;", activity.lastFailedStreamUri);
        // One request across two opens shows that the second open skipped the server for the
        // remembered URI.
        assertEquals(1, requests);
        assertEquals("Radio One", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("Hits all day.", shown(R.id.description_text));
    }

    @Test
    public void unreadableSongClosesTheDialogWithAToast() throws Exception {
        String url = base + "/songs/broken.mp3";
        // Reading tags for this URL throws, which is the failure that should end in a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());

        Dialog progress = trackInfo(url, "FILE");
        host.run();

        //No track info dialog opened (Robolectric's removeDialog forgets the progress dialog without closing it)
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(activity.showingTrackInfo);
        assertEquals("Track info unavailable for " + url, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        answer = new CountDownLatch(1);
        serve("<html><body>3,1,9,100,2,128,Night Song</body></html>");

        Dialog progress = trackInfo(base + "/;", "LIVE_STREAM");
        // Cancelling only once the request has arrived makes it land in the middle of the lookup.
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        progress.cancel();
        // Runs the cancel's main-thread work before the reply is released.
        shadowOf(Looper.getMainLooper()).idle();
        answer.countDown();
        host.run();

        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(activity.showingTrackInfo);
        assertEquals(1, requests);
    }
}
