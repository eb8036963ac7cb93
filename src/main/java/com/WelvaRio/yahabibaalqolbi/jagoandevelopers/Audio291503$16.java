package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

final class Audio291503$16 implements MetadataFetchTask.Listener {
	final Audio291503           outer;
	final AudioItem               item;

	Audio291503$16(Audio291503 activity, AudioItem item) {
		super();

		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(TrackMetadata meta) {
		outer.showTrackInfo(item, meta);
	}

	@Override
	public final void onMetadataFailed(String streamUri, int errorCode) {
		// Only error codes -3 and -1 keep the uri in lastHtml, so the next try shows the item
		// alone at once. The task then hands on TrackMetadata.empty(), which shows it now.
		switch (errorCode) {
			case -3:
			case -1:
				this.outer.lastHtml = streamUri;
				break;
			default:
				break;
		}
	}

}
