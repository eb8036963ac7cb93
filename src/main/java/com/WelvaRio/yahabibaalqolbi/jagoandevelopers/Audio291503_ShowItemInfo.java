/*
 * Runnable that shows the track info dialog when only the playlist item's own text is available;
 * every track field is overwritten first, so nothing from an earlier track is left in the dialog.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

/**
 * Opens the track info dialog from the item alone. Title and description are set; artist, album,
 * year and shoutcast are blank.
 */
final class Audio291503_ShowItemInfo implements Runnable {
	final Audio291503 outer;
	final AudioItem item;
	
	Audio291503_ShowItemInfo(Audio291503 activity, AudioItem item) {
		super();

		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// 3 is the please-wait dialog
		this.outer.removeDialog(3);
		this.outer.hideRefreshAction();
		this.outer.resetTrackInfoViews();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.refreshList();
		// Set before showDialog(2), so anything that checks the flag while the dialog is built
		// already sees true.
		this.outer.showingTrackInfo = true;
		// 2 is the track info dialog
		this.outer.showDialog(2);
	}
}
