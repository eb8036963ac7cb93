/*
 * MetadataCallback that turns a finished details lookup for one item into the open track info
 * dialog; the title and description always come from the item, whatever the details hold.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

/**
 * Closes the please-wait dialog, fills the track info fields from the fetched details and opens
 * the track info dialog.
 */
final class Audio291522_TrackDetailsCallback implements MetadataCallback {
	final Audio291522 outer;
	final AudioItem item;
	
	Audio291522_TrackDetailsCallback(Audio291522 activity, AudioItem item) {
		super();

		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails details) {
		this.outer.removeDialog(Audio291522.DIALOG_GETTING_TRACK_INFO);
		this.outer.stopRefreshAnimation();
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
		// The playlist view is redrawn before showingTrackInfo is set, so it still sees the
		// earlier flag; the views are reset only after every field is filled.
		this.outer.refreshPlaylistView();
		this.outer.showingTrackInfo = true;
		this.outer.resetTrackInfoViews();
		this.outer.showDialog(Audio291522.DIALOG_TRACK_INFO);
	}

}
