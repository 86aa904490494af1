/*
 * Tests the song context-menu actions that copy a song into public storage and make it the
 * ringtone, alarm or notification sound, and the one that shares it. setUp mounts storage,
 * launches the screen, grants storage writes and records every RINGTONE_SET or ERROR broadcast in
 * order. Each test then picks an item from row 0's menu by title. It checks the copied bytes, the
 * MediaStore insert and the Settings.System value, or else the toast that explains a refusal.
 */
package com.belvidex.songs.lasthits;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Environment.getExternalStoragePublicDirectory;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.provider.*;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String SET = "com.belvidex.songs.lasthits.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.belvidex.songs.lasthits.SetRingtoneService.ERROR";
    /**
     * Filled by the receiver registered in setUp; every test instance starts with an empty list.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Host host;
    private Audio505412 activity;

    //Legacy storage (API 28) registers files by path, which Robolectric's media store refuses
    @BeforeClass
    public static void legacyStorage() {
        // Turns off Robolectric's fake media provider for this whole class.
        System.setProperty("robolectric.installFakeMediaProvider", "false");
    }

    @AfterClass
    public static void scopedStorage() {
        // Cleared afterwards, so other test classes get the fake provider again.
        System.clearProperty("robolectric.installFakeMediaProvider");
    }

    @Before
    public void setUp() throws Exception {
        // Storage is mounted before launch; a test can unmount it later.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        activity = host.launch();
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the activity's local broadcast manager, so only in-app broadcasts of these
        // two actions are recorded.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void select(String title) {
        // The item is taken from a fresh context menu for row 0, and host.run() lets the chosen
        // action finish.
        activity.onContextItemSelected(SongMenu.item(activity, 0, title));
        host.run();
    }

    //The settings screen's switch
    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this app's uid and package.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), activity.getPackageName(), mode);
    }

    private boolean isMediaSound(String setting) {
        // True when the setting holds a content URI under the external audio media table.
        return Settings.System.getString(activity.getContentResolver(), setting)
                .startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/");
    }

    @Test
    public void setsRingtoneAfterAskingForRights() throws Exception {
        // With storage denied and write-settings at its default, the app must ask for both rights.
        // The dialog's positive button opens the write-settings screen for a result. The test
        // turns the op on before returning, the app then asks for storage, and 0 answers
        // PERMISSION_GRANTED.
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_DEFAULT);
        select("Set as ringtone");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        var settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        var storage = shadowOf(activity).getLastRequestedPermission();
        shadowOf(host.app).grantPermissions(storage.requestedPermissions);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{0});
        host.run();

        // The copy goes to the public Ringtones directory under the asset's file name and must
        // match it byte for byte.
        File copy = new File(getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "last_hit.wav");
        assertArrayEquals(activity.getAssets().open("Audio505412/playlist_946319_833090_505412/last_hit.wav")
                .readAllBytes(), Files.readAllBytes(copy.toPath()));
        var values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // The first insert registers the copy by its path.
        assertEquals(copy.getPath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(isMediaSound(Settings.System.RINGTONE));
        // The receiver saw RINGTONE_SET once and no ERROR.
        assertEquals(List.of(SET), broadcasts);
    }

    @Test
    public void setsAlarmFromUrlOrBroadcastsError() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/wake.mp3", http -> {
            // 7 is the byte length of "wake up".
            http.sendResponseHeaders(200, 7);
            http.getResponseBody().write("wake up".getBytes());
            http.close();
        });
        server.start();
        String songs = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Each give() replaces the playlist with one downloaded song. Only /wake.mp3 has a
        // handler, so fetching gone.mp3 fails.
        SongMenu.give(host, activity, songs + "wake.mp3", "Wake Up", "", "FILE");
        select("Set as alarm sound");
        SongMenu.give(host, activity, songs + "gone.mp3", "Gone", "", "FILE");
        select("Set as notification sound");
        // Stopped only after both select() calls, whose host.run() waits for the downloads.
        server.stop(0);

        File copy = new File(getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "wake.mp3");
        assertEquals("wake up", new String(Files.readAllBytes(copy.toPath())));
        assertTrue(isMediaSound(Settings.System.ALARM_ALERT));
        // The alarm succeeded and the notification failed, in that order.
        assertEquals(List.of(SET, ERROR), broadcasts);
    }

    @Test
    public void refusesWithoutPhoneOrStorageAndStreams() {
        // Taken while the device still has a phone type; once it has none, the menu no longer
        // offers this item.
        var ringtone = SongMenu.item(activity, 0, "Set as ringtone");
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(SongMenu.item(activity, 0, "Set as ringtone"));
        // Selecting the item kept from before still answers with a refusal toast.
        activity.onContextItemSelected(ringtone);
        assertEquals("This device has no phone: unable to set a ringtone", ShadowToast.getTextOfLatestToast());

        // A LIVE_STREAM song is refused as a sound before storage is checked.
        SongMenu.give(host, activity, "http://127.0.0.1/;", "Radio One", "", "LIVE_STREAM");
        select("Set as notification sound");
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());

        // With storage removed, the alarm is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select("Set as alarm sound");
        assertEquals("No external storage: unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesSongTitleTagsAndLink() {
        SongMenu.give(host, activity, "http://127.0.0.1/night.mp3", "Night Song", "", "FILE");
        // Tags set on the playlist's first song show up in the share text in parentheses, before
        // the link.
        var song = Audio505412_PlaylistManager.getCurrentPlaylist().getItem(0);
        song.album = "Hits";
        song.artist = "DJ Loop";
        song.year = "2019";

        select("Share");

        var send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Night Song (Hits, DJ Loop, 2019) http://127.0.0.1/night.mp3",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
