package com.belvidex.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void opensWithSongListUnderMusicControls() throws Exception {
        Host host = new Host();
        Audio505412 activity = host.launch();

        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        assertEquals(4, list.getAdapter().getItemCount());
        assertTrue(Texts.of(activity).contains("Summer Nights"));
    }
}
