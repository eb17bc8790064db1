/*
 * Passes a stream info lookup for one item back to its activity, which shows the result as track
 * info.
 */
package net.mivorio.dev278432.app406510;

final class Radio86601StreamInfoResultListener implements StreamInfoTask.ResultListener {
	private final Radio86601 radio;
	private final AudioItem item;

	Radio86601StreamInfoResultListener(Radio86601 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	/**
	 * Only reasons -3 and -1 record lastPlayedTitle in radio.lastHtml. Other reasons change
	 * nothing.
	 */
	@Override
	public final void onError(String lastPlayedTitle, int reason) {
		switch (reason) {
		// Both cases share the one assignment; no break is needed since nothing follows.
		case -3:
		case -1:
			radio.lastHtml = lastPlayedTitle;
		}
		return;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}
}
