/*
 * Forwards a successful StreamInfoTask result for one AudioItem to Radio77697.showStreamInfo. On
 * the two page errors the message is stored in lastBadHtml, and other results are ignored.
 */
package net.mivorio.dev278432.app406510;

final class Radio77697StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio77697 radio;
	final AudioItem item;

	Radio77697StreamInfoListener(Radio77697 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String message, int result) {
		if (result == StreamInfoTask.ERROR_NO_PAGE || result == StreamInfoTask.ERROR_BAD_PAGE) {
			this.radio.lastBadHtml = message;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		this.radio.showStreamInfo(this.item, streamInfo);
	}
}
