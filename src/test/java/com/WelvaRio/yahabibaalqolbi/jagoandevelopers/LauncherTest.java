/*
 * Opens Audio291503 and checks that its title, its track list built from the title resource array,
 * and its playback controls are all present.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
    @Test
    public void launcherScreenShowsTitleTracksAndControls()
    {
        AndroidHost host = new AndroidHost();
        Audio291503 activity = Robolectric.buildActivity(Audio291503.class).setup().get();
        String[] titles = activity.getResources().getStringArray(R.array.Audio291503_track_titles);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Rows are bound after setup, so the test waits for a first child before reading row 0's
        // title view.
        host.waitFor(() -> list.getChildCount() > 0);

        assertEquals("Ya Habibal Qolbi", activity.getTitle().toString());
        // The adapter must hold exactly one AudioItem per title in the array, in the same order;
        // the loop below compares them entry by entry.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++)
        {
            assertEquals(titles[i], ((AudioItem) list.getAdapter().getItem(i)).title);
        }
        TextView firstRow = list.getChildAt(0).findViewById(R.id.row_title);
        assertEquals(titles[0], firstRow.getText().toString());
        // Only the presence of each control is checked here; PlaybackTest exercises what they do.
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat,
                R.id.seekbar, R.id.time_current, R.id.time_total, R.id.track_title})
        {
            assertNotNull(activity.findViewById(id));
        }
    }
}
