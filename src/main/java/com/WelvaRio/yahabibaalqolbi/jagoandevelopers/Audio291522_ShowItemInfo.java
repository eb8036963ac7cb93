/*
 * Runnable that shows the track info dialog when only the playlist item's own text is available;
 * it stops the refresh animation and overwrites every track field first, so nothing from an
 * earlier track remains.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

/**
 * Opens the track info dialog from the item alone. Title and description are set; artist, album,
 * year and shoutcast are blank.
 */
final class Audio291522_ShowItemInfo implements Runnable {
	final Audio291522 outer;
	final AudioItem item;
	
	Audio291522_ShowItemInfo(Audio291522 activity, AudioItem item) {
		super();

		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(Audio291522.DIALOG_GETTING_TRACK_INFO);
		this.outer.stopRefreshAnimation();
		this.outer.resetTrackInfoViews();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.refreshPlaylistView();
		// Set before showDialog, so anything that checks the flag while DIALOG_TRACK_INFO is being
		// built already sees true.
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(Audio291522.DIALOG_TRACK_INFO);
	}
}
