package net.mivorio.dev278432.app406510;

/**
 * Result callback for one item's stream info lookup.
 */
final class Radio137217StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio137217 radio;
	final AudioItem item;
	Radio137217StreamInfoListener(Radio137217 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String metadata, int metaInt) {
		// Only these two metaInt values store the metadata. All others are ignored.
		if (metaInt == -3 || metaInt == -1) {
			radio.lastHtml = metadata;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo si) {
		radio.showTrackInfo(item, si);
	}
}
