/*
 * Drives the song screen and its playback service through Robolectric, with ShadowMediaPlayer
 * answering for each song file in place of a real decoder. open() gives every track a fixed length
 * and prepare delay and then launches the screen. The helpers act on the screen and call
 * host.run(), so queued work settles before the checks read views, preferences and player state.
 * Time moves only when elapse idles the main looper, so each wait is counted in SONG and PREPARE
 * milliseconds. The last two tests check Playlist ordering and TimeUtils formatting on their own,
 * without the screen.
 */
package com.belvidex.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Length in ms the media player reports for every song: 125000 ms is 125 s, which the screen
     * shows as "2:05".
     */
    private static final int SONG = 125000;
    /**
     * Delay in ms between asking for a song and its being prepared; tap() waits exactly this long.
     */
    private static final int PREPARE = 500;
    /**
     * Set by open(); tests that never call it, such as the Playlist and TimeUtils ones, leave
     * these fields null.
     */
    private Host host;
    private Audio505412 activity;
    private AudioService player;

    //The app opened, with the decoder's answer for each song file
    private void open() throws Exception {
        host = new Host();
        for (String file : host.app.getResources().getStringArray(R.array.Audio505412_track_files)) {
            // Registered before launch, so the source the service opens for any track already has
            // a length and prepare delay.
            ShadowMediaPlayer.addMediaInfo(source(file), new ShadowMediaPlayer.MediaInfo(SONG, PREPARE));
        }
        activity = host.launch();
        // The service instance the screen drives, taken from the host once launch has run.
        player = host.service(AudioService.class);
    }

    //A song file as the player opens it, keyed by its place in the package
    private DataSource source(String file) throws Exception {
        // Turns a descriptor and its offset into the key "asset@<offset>", so the key built here
        // equals the one built when the player opens the same asset; songs differ only by their
        // offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // try-with-resources closes the descriptor once the key is built, since the key keeps only
        // the offset and length.
        try (AssetFileDescriptor afd = host.app.getAssets().openFd("Audio505412/playlist_946319_833090_505412/" + file)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    private void elapse(int millis) {
        // Idling moves the shadow clock forward by millis and runs every timer that falls due,
        // such as prepare completion, progress ticks and song end; host.run() then drains whatever
        // those posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private void tap(int index) {
        activity.onItemClick(index);
        host.run();
        // Waiting PREPARE after the tap leaves the song past Preparing and already playing at
        // position 0.
        elapse(PREPARE);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        // A bare RoboMenuItem carrying only the id stands for the selected item, so no menu needs
        // to be built first.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    //Pause shows while the player plays, play otherwise
    private void assertButtons(boolean playing) {
        assertEquals(playing ? View.GONE : View.VISIBLE, visibility(R.id.play));
        assertEquals(playing ? View.VISIBLE : View.GONE, visibility(R.id.pause));
    }

    private SeekBar bar() {
        return (SeekBar) activity.findViewById(R.id.seekbar);
    }

    private ColorFilter filter(int id) {
        return ((ImageView) activity.findViewById(id)).getColorFilter();
    }

    private String pref(String key) {
        // Mode 0 is MODE_PRIVATE; a missing key reads as null.
        return activity.getSharedPreferences("com.belvidex.songs.lasthits.AudioActivity", 0).getString(key, null);
    }

    //A click on a mode indicator: the toast tells the new mode
    private void toggle(int id, String toast) {
        click(id);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private String shared() {
        menu(R.id.share);
        // Takes the next started activity off the queue, so each call reads the share intent that
        // its own menu click started.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String playing() {
        return player.getCurrentItem().title;
    }

    private boolean bold(String title) {
        // The recycler's first child holds one TextView per row, and the loop matches a row by its
        // exact title.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView row = (TextView) rows.getChildAt(i);
            if (row.getText().toString().equals(title)) {
                // A row with a null typeface counts as not bold.
                return row.getTypeface() != null && row.getTypeface().getStyle() == Typeface.BOLD;
            }
        }
        // Asking about a title that no row shows fails the test instead of returning false.
        throw new AssertionError(title + " not shown");
    }

    @Test
    public void tapPlaysTheSong() throws Exception {
        open();
        // Called directly instead of tap(), so the state can be seen before prepare finishes.
        activity.onItemClick(1);
        host.run();
        assertEquals(AudioService.State.Preparing, player.getState());
        assertEquals("Summer Nights", text(R.id.track_title));

        // 500 ms to prepare and then 3500 ms of play: position 3500 ms shows as "0:03", because
        // the part-second is dropped.
        elapse(PREPARE + 3500);
        assertTrue(player.isPlaying());
        assertEquals("Summer Nights", text(R.id.track_title));
        assertButtons(true);
        // The seek bar counts in milliseconds, so its max is the song length.
        assertEquals(SONG, bar().getMax());
        assertEquals("0:03", text(R.id.time_current));
        assertEquals("2:05", text(R.id.time_total));
        assertTrue(bold("Summer Nights"));
        assertTrue(!bold("Last Hit"));
    }

    @Test
    public void pauseHoldsTheSongAndPlayResumesIt() throws Exception {
        open();
        // tap(0) is Last Hit; after 2500 ms of play, pausing shows "0:02".
        tap(0);
        elapse(2500);
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertButtons(false);
        assertEquals("0:02", text(R.id.time_current));
        // The paused time blinks: it is hidden at 600 ms after the pause and shown again at 1100
        // ms.
        elapse(600);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        elapse(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        // Kept so the check can show that resuming never moves the song back.
        int position = player.getCurrentPosition();
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals("Last Hit", playing());
        assertTrue(player.getCurrentPosition() >= position);
        assertButtons(true);

        //A play request that names no song resumes the paused one
        click(R.id.pause);
        // Only the play action, with no data or extras, is sent to the service.
        host.app.startService(new Intent(player.getPlayAction(), null, host.app, AudioService.class));
        host.run();
        assertTrue(player.isPlaying());
        assertEquals("Last Hit", playing());
    }

    @Test
    public void stopResetsSeekBarAndTime() throws Exception {
        open();
        tap(1);
        elapse(3500);
        menu(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals(0, bar().getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertButtons(false);
    }

    @Test
    public void nextAndPreviousStepThroughTheSongs() throws Exception {
        open();
        player.setPlaylist(null); //The player holds no list: the list's current song moves
        // With nothing playing, two clicks land the list's current song on Summer Nights, row 1,
        // and the player stays stopped.
        click(R.id.next);
        click(R.id.next);
        assertTrue(bold("Summer Nights"));
        assertTrue(player.isStopped());

        // From Summer Nights (row 1), next prepares Midnight Drive (row 2). Three clicks on prev
        // then go 2 to 1 to 0, and at 0 previous has nowhere to go with repeat off, so Last Hit
        // stays.
        tap(1);
        click(R.id.next);
        elapse(PREPARE);
        assertEquals("Midnight Drive", playing());
        assertTrue(bold("Midnight Drive"));
        click(R.id.prev);
        click(R.id.prev);
        click(R.id.prev);
        elapse(PREPARE);
        assertEquals("Last Hit", playing());
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayer() throws Exception {
        open();
        tap(0);
        // Calls the listener as a user drag would, with fromUser true; 60000 ms then shows as
        // "1:00".
        shadowOf(bar()).getOnSeekBarChangeListener().onProgressChanged(bar(), 60000, true);
        host.run();
        assertEquals(60000, player.getCurrentPosition());
        assertEquals("1:00", text(R.id.time_current));
    }

    @Test
    public void shuffleIsSavedShownAndFollowedByNext() throws Exception {
        open();
        // The indicator's filter while shuffle is off, kept to tell the lit state from the unlit
        // one.
        ColorFilter off = filter(R.id.indicator_shuffle);
        toggle(R.id.indicator_shuffle, "Shuffle is on");
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertNotEquals(off, filter(R.id.indicator_shuffle));

        // The order is read after shuffle is turned on; tapping its first song and pressing next
        // must reach its second.
        List<Integer> order = player.getPlaylist().shuffleOrder;
        tap(order.get(0));
        click(R.id.next);
        elapse(PREPARE);
        assertEquals(player.getPlaylist().getItem(order.get(1)), player.getCurrentItem());

        // Choosing shuffle off in the menu saves SEQUENTIAL and gives the indicator back its unlit
        // filter.
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals(off, filter(R.id.indicator_shuffle));
    }

    @Test
    public void repeatModeDecidesWhatFollowsAFinishedSong() throws Exception {
        open();
        ColorFilter off = filter(R.id.indicator_repeat);
        toggle(R.id.indicator_repeat, "Repeating the current song");
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        assertNotEquals(off, filter(R.id.indicator_repeat));
        // Row 3, Golden Hour, is the last song. Waiting SONG + PREPARE + 100 lets it end, prepare
        // again and run 100 ms, so under ONE_TRACK it starts over below 1000 ms.
        tap(3);
        elapse(SONG + PREPARE + 100);
        assertEquals("Golden Hour", playing());
        assertTrue(player.getCurrentPosition() < 1000);

        // Under ALL_TRACKS the last song ends and the list wraps round to row 0, Last Hit.
        toggle(R.id.indicator_repeat, "Repeating all songs");
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        elapse(SONG + PREPARE + 100);
        assertEquals("Last Hit", playing());

        toggle(R.id.indicator_repeat, "Repeat is off");
        assertEquals("OFF", pref("REPEAT_MODE"));
        assertEquals(off, filter(R.id.indicator_repeat));
        // With repeat off, Last Hit ends and moves on to Summer Nights. After that, ending the
        // last song leaves no next song, so the player stops.
        elapse(SONG + PREPARE + 100);
        assertEquals("Summer Nights", playing());
        tap(3);
        elapse(SONG + PREPARE + 100);
        assertTrue(player.isStopped());
    }

    @Test
    public void shareSaysWhatIsListenedTo() throws Exception {
        open();
        // Before any song is chosen, the share text names Last Hits and not a song.
        assertEquals("Listening to Last Hits", shared());
        tap(2);
        assertEquals("Listening to Midnight Drive", shared());
        menu(R.id.stop);
        // Stopping keeps the last chosen song in the share text.
        assertEquals("Listening to Midnight Drive", shared());
    }

    @Test
    public void songThatCannotBeOpenedShowsTheError() throws Exception {
        open();
        // Registered after open() under the same key, so preparing golden_hour.wav, row 3, now
        // throws IOException.
        ShadowMediaPlayer.addException(source("golden_hour.wav"), new IOException());
        tap(3);
        assertTrue(player.isStopped());
        assertEquals("Unable to play Golden Hour", text(R.id.track_title));
    }

    //A player without the playlist, asked to play it (at a song, or at none: -1), has it loaded first
    private AudioService playSavedPlaylist(int trackIndex) {
        // Built apart from the host's service, so it starts with no playlist.
        AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
        // Load request for the file the host's launch saved.
        Intent load = Audio505412_PlaylistManager.createLoadIntent(host.app, "Audio505412_playlist.json");
        // Track index, playlist folder and a PendingIntent to the manager's load request all go in
        // one play intent, which is handed straight to onStartCommand with flags 0 and start id 1.
        fresh.onStartCommand(new Intent(fresh.getPlayAction())
                .putExtra("com.belvidex.songs.lasthits.extra.TRACK_INDEX", trackIndex)
                .putExtra("com.belvidex.songs.lasthits.extra.PLAYLIST_ID", "Audio505412/playlist_946319_833090_505412")
                .putExtra("com.belvidex.songs.lasthits.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        host.run();
        // The wait covers loading and then preparing the asked song.
        elapse(PREPARE);
        return fresh;
    }

    @Test
    public void playerWithoutThePlaylistLoadsItAndPlaysTheAskedSong() throws Exception {
        open();
        // Row 2 is Midnight Drive.
        AudioService fresh = playSavedPlaylist(2);
        assertTrue(fresh.isPlaying());
        assertEquals("Midnight Drive", fresh.getCurrentItem().title);

        //Without a song named, the loaded list plays on from its current song
        assertTrue(playSavedPlaylist(-1).isPlaying());
    }

    @Test
    public void playOrderEndsAsTheRepeatModeSays() {
        Playlist list = new Playlist();
        // Three items titled a, b and c; the other arrays are null.
        list.items = Playlist.createItems(new String[]{"a", "b", "c"}, null, null, null);
        // With the modes a new Playlist starts with, automatic next from the last item and
        // previous from the first both end with -1.
        list.setCurrentIndex(2);
        assertEquals(-1, list.next(Playlist.AdvanceMode.AUTOMATIC));
        list.setCurrentIndex(0);
        assertEquals(-1, list.previous());

        // ONE_TRACK repeats the current item on automatic advance (0 stays 0), but a manual next
        // moves on (0 to 1). From the last item, a manual next still ends with -1.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, list.next(Playlist.AdvanceMode.MANUAL));
        list.setCurrentIndex(2);
        assertEquals(-1, list.next(Playlist.AdvanceMode.MANUAL));

        // ALL_TRACKS wraps both ways: automatic next goes from 2 to 0, and previous goes from 0
        // back to 2.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, list.previous());

        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The current item 2 is first in the order 2, 0, 1, so next follows 0, then 1, then wraps
        // to 2. Previous from 2 wraps to the order's last entry, 1.
        list.shuffleOrder = Arrays.asList(2, 0, 1);
        assertEquals(0, list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, list.previous());
        // The new order, sorted, must hold the indices 0 to 2.
        list.shuffle();
        assertEquals(Arrays.asList(0, 1, 2), new TreeSet<>(list.shuffleOrder).stream().toList());
    }

    @Test
    public void timesFromAnHourOnShowTheHours() {
        // 3599999 ms is 59 min 59.999 s, shown as "59:59"; 3605000 ms is 1 h 0 min 5 s, shown as
        // "1:00:05".
        assertEquals("59:59", TimeUtils.formatTime(3599999));
        assertEquals("1:00:05", TimeUtils.formatTime(3605000));
    }
}
