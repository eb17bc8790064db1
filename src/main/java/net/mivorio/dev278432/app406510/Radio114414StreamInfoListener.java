/*
 * Relays one item's stream info lookup to the radio. Success shows the item's track info. A
 * no-page or bad-page error keeps the returned text in lastHtml, and other codes are dropped.
 */
package net.mivorio.dev278432.app406510;

final class Radio114414StreamInfoListener implements StreamInfoTask.ResultListener {
final Radio114414 radio; final AudioItem item;Radio114414StreamInfoListener(Radio114414 radio, AudioItem item) {
		this.radio = radio; this.item =item;
	}

	@Override
	public final void onError(String result, int resultCode) {
		if (resultCode == StreamInfoTask.ERROR_NO_PAGE
				|| resultCode == StreamInfoTask.ERROR_BAD_PAGE) {
			radio.lastHtml = result;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}
}
