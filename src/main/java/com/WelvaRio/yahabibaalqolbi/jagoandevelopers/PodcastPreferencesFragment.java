/*
 * Shows the podcast settings screen built from the podcast_preferences XML resource; the
 * preference framework stores changed values itself, so this fragment only loads that resource.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The podcast preferences (the default play mode, stored under DEFAULT_PLAY_MODE in the default
 * preferences, which PodcastPreferences.getDefaultPlayMode reads).
 */
public class PodcastPreferencesFragment extends PreferenceFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }
}
