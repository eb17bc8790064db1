/*
 * Listener that passes a stream info result for one item to the radio's showStreamInfo. On error,
 * only the no-page and bad-page codes store the returned HTML in lastBadHtml; other codes are
 * ignored.
 */
package net.mivorio.dev278432.app406510;

final class Radio112699StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio112699 radio;
    final AudioItem item;

    Radio112699StreamInfoListener(Radio112699 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override 
	public final void onStreamInfo(StreamInfo streamInfo) {
		this.radio.showStreamInfo(this.item, streamInfo);
	}

	@Override 
	public final void onError(String html, int code) {
		if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
			this.radio.lastBadHtml = html;
		}
	}
}
