/*
 * Runnable for the case where no track information can be had; unlike the success paths it opens
 * no info dialog and leaves the track info fields as they were.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.widget.Toast;

/**
 * Closes the please-wait dialog and shows a long toast saying track info is unavailable.
 */
final class Audio291503_TrackInfoUnavailable implements Runnable {
	final Audio291503 outer;
	
	Audio291503_TrackInfoUnavailable(Audio291503 activity) {
		super();
		this.outer = activity;
	}
	
	@Override
	public final void run() {
		// 3 is the please-wait dialog
		this.outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
