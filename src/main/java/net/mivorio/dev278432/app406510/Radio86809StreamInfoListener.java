/*
 * Receives the outcome of a StreamInfoTask for one item. A result goes to
 * Radio86809.applyTrackInfo, and a no-page or bad-page error stores the given string on the radio.
 */
package net.mivorio.dev278432.app406510;

final class Radio86809StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio86809 radio;
	final AudioItem item;
	Radio86809StreamInfoListener(final Radio86809 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(final String lastFailedUrl, final int code) {
		// Other error codes are ignored, which leaves lastFailedUrl as it was.
		if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
			this.radio.lastFailedUrl = lastFailedUrl;
		}
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		Radio86809.applyTrackInfo(this.radio, this.item, streamInfo);
	}
}
