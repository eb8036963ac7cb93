/*
 * MetadataCallback that turns a finished details lookup for one item into the open track info
 * dialog; the title and description always come from the item, never from the details.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

/**
 * Closes the please-wait dialog, fills the track info fields from the fetched details and opens
 * the track info dialog.
 */
final class Audio291503_TrackDetailsCallback implements MetadataCallback {
	final Audio291503 outer;
	final AudioItem item;
	
	Audio291503_TrackDetailsCallback(Audio291503 activity, AudioItem item) {
		super();

		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails details) {
		// 3 is the please-wait dialog
		this.outer.removeDialog(3);
		this.outer.hideRefreshAction();
		this.outer.trackInfoTitle = this.item.title;
		// With null details the dialog still opens, with artist, album and year blank.
		if (details != null) {
			this.outer.trackInfoArtist = details.artist;
			this.outer.trackInfoAlbum = details.album;
			this.outer.trackInfoYear = details.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// These details carry no shoutcast text, so that field is always cleared here.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// refreshList runs before showingTrackInfo is set, so the list is redrawn while the flag
		// still holds its earlier value; the views are reset only after all fields are filled.
		this.outer.refreshList();
		this.outer.showingTrackInfo = true;
		this.outer.resetTrackInfoViews();
		// 2 is the track info dialog
		this.outer.showDialog(2);
	}

}
