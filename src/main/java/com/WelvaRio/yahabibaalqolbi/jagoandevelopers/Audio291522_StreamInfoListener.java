/*
 * Hands the result of a MetadataFetchTask back to its Audio291522 screen for one item: fetched
 * metadata goes straight to showTrackInfo, and a failure at most records the stream's uri.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

final class Audio291522_StreamInfoListener implements MetadataFetchTask.Listener {
	final Audio291522           outer;
	final AudioItem               item;

	Audio291522_StreamInfoListener(Audio291522 activity, AudioItem item) {
		super();

		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(TrackMetadata meta) {
		// The item is the one captured at construction, so a late answer still refers to the track
		// it was asked for.
		outer.showTrackInfo(item, meta);
	}

	@Override
	public final void onMetadataFailed(String streamUri, int errorCode) {
		// Only error codes -3 and -1 keep the uri in lastBadStatusUri, so the next try shows the
		// item alone at once. The task then hands on TrackMetadata.empty(), which shows it now.
		switch (errorCode) {
			case -3:
			case -1:
				this.outer.lastBadStatusUri = streamUri;
				break;
			default:
				break;
		}
	}

}
