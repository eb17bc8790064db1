/*
 * Listener for a stream info lookup about one item. Errors with the two page codes store the
 * response on the radio, and a result goes to showTrackInfo together with the captured item.
 */
package net.mivorio.dev278432.app406510;

final class Radio77781StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio77781 radio;
	final AudioItem item;

	Radio77781StreamInfoListener(Radio77781 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String response, int code) {
		// Only codes -3 and -1 keep the response body; other errors are ignored.
		if(code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
			this.radio.lastBadHtml = response;
		}

	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		this.radio.showTrackInfo(this.item, streamInfo);
	}
}
