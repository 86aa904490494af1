/*
 * Opens the screen with shuffle and one-song repeat already saved in preferences, then checks its
 * first state: no track, zero times, play shown and pause hidden, all four songs listed. Both mode
 * indicators must be lit as the saved modes say. The options menu must show its items and check
 * the modes that are in force.
 */
package com.belvidex.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void opensWithSongListUnderMusicControlsAndMenu() throws Exception {
        Host host = new Host();
        // Written before launch so the screen reads them as it starts; commit() writes them at
        // once.
        host.app.getSharedPreferences("com.belvidex.songs.lasthits.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        Audio505412 activity = host.launch();

        // Nothing has been played yet, so both times read "0:00".
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertTrue(Texts.of(activity).containsAll(List.of("Last Hit", "Summer Nights", "Midnight Drive", "Golden Hour")));

        //Both indicators are lit as the saved modes say, the repeat one showing a single song
        ImageView play = (ImageView) activity.findViewById(R.id.play);
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // A lit indicator takes the play button's filter.
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
        // ONE_TRACK shows the single-song repeat icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // The click turns shuffle off, so the indicator loses the lit filter.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // Both calls run in the order the framework uses, so visibility and checks are set up as
        // on screen.
        activity.onPrepareOptionsMenu(menu);
        for (int id : new int[]{R.id.goto_current_track, R.id.stop, R.id.refresh, R.id.share}) {
            assertTrue(menu.findItem(id).isVisible());
        }
        // After the click above, shuffle is off, so that item is checked.
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }
}
