/*
 * Routes the result of a stream info lookup for one item. A result goes with that item to
 * Radio137217.showTrackInfo, and an error can at most record the returned html in lastHtml.
 */
package net.mivorio.dev278432.app406510;

final class Radio137217StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio137217 radio;
	final AudioItem item;
	Radio137217StreamInfoListener(Radio137217 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code) {
		// Only these two codes store the html. All others are ignored.
		if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
			radio.lastHtml = html;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo si) {
		radio.showTrackInfo(item, si);
	}
}
