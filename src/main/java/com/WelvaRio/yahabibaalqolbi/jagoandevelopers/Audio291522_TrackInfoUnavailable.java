/*
 * Runnable for the case where no track information can be had; it shows no info dialog and leaves
 * the track info fields untouched.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.widget.Toast;

/**
 * Closes the please-wait dialog and shows a long toast saying track info is unavailable.
 */
final class Audio291522_TrackInfoUnavailable implements Runnable {
	final Audio291522 outer;
	
	Audio291522_TrackInfoUnavailable(Audio291522 activity) {
		super();
		this.outer = activity;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(Audio291522.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
