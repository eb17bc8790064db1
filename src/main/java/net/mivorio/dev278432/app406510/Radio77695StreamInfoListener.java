/*
 * Passes a successful StreamInfoTask result for one AudioItem to Radio77695.showTrackInfo. For the
 * two page errors the returned text is kept in lastBadHtml, and other codes do nothing.
 */
package net.mivorio.dev278432.app406510;

final class Radio77695StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio77695 radio;
	final AudioItem item;

	Radio77695StreamInfoListener(Radio77695 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code) {
		if (code == StreamInfoTask.ERROR_NO_PAGE
				|| code == StreamInfoTask.ERROR_BAD_PAGE) {
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}
}
