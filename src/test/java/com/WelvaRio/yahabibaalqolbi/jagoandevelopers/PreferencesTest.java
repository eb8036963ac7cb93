/*
 * Robolectric tests of the PodcastPreferences screen. One opens the screen, checks its title and
 * that the stored play mode starts as STREAM, then picks another entry from the play-mode list
 * dialog and checks that the stored mode and the shown summary both change. The other checks that
 * the home item finishes the activity. Each test builds its own activity, so the two share no
 * state.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
    @Test
    public void screenShowsPlayModeAndStoresTheChosenOne()
    {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals("Preferences", activity.getActionBar().getTitle().toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Default play mode", mode.getTitle().toString());
        assertEquals("Stream", mode.getSummary().toString());
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Clicking row 0 of the fragment's list opens the ListPreference's choice dialog; the
        // screen lays out the play-mode entry first.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 of the dialog's list is the entry the asserts below expect to map to DOWNLOAD
        // and to the summary "Download first".
        dialog.getListView().performItemClick(null, 1, 1);
        // The preference posts the dialog's dismiss to its window, which Robolectric leaves queued.
        dialog.dismiss();
        // Running the main looper's queue lets the stored value and the summary update before the
        // asserts read them.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals("Download first", mode.getSummary().toString());
    }

    @Test
    public void homeClosesTheScreen()
    {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
