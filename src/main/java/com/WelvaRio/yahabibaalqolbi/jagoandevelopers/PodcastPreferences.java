/*
 * Activity showing the podcast settings. onCreate inflates a layout, places a
 * PodcastPreferencesFragment in its content container, and sets the toolbar up as an action bar
 * whose up button finishes the activity. getDefaultPlayMode reads the saved default play mode from
 * the default shared preferences, falling back to STREAM. onStop tells AdHelper the activity has
 * stopped.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Activity hosting the podcast preferences
 */

public class PodcastPreferences extends AppCompatActivity {
	protected Toolbar toolbar;

	public static PlayerType getDefaultPlayMode(Context context) {
		PlayerType playType = PlayerType.STREAM;
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences != null) {
			final String temp = preferences.getString("DEFAULT_PLAY_MODE",
					PlayerType.STREAM.name());
			// The stored string must be a PlayerType constant name; valueOf throws for any other
			// value.
			playType = PlayerType.valueOf(temp);
		}
		return playType;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
				new PodcastPreferencesFragment()).commit();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// With no toolbar in the layout, getSupportActionBar can return null, hence the check
		// below.
		if (toolbar != null)
			setSupportActionBar(toolbar);

		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			actionbar.show();
			actionbar.setDisplayShowHomeEnabled(false);
			actionbar.setDisplayShowTitleEnabled(true);
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setHomeButtonEnabled(true);
			actionbar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		// Home still falls through to the superclass after finish().
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AdHelper.onActivityStopped(this);
	}
}
