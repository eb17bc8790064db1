/*
 * Routes a StreamInfoTask result for one item: a StreamInfo goes to radio.showTrackInfo with that
 * item, and two error codes keep the returned HTML on the radio.
 */
package net.mivorio.dev278432.app406510;

final class Radio210776StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio210776 radio;
	final AudioItem item;

	Radio210776StreamInfoListener(final Radio210776 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(final String html, final int status) {
		// Any other code leaves lastHtml as it was; each stored value replaces the previous one.
		if (status == StreamInfoTask.ERROR_NO_PAGE || status == StreamInfoTask.ERROR_BAD_PAGE) {
			radio.lastHtml = html;
		}
	}

	@Override
	public final void onStreamInfo(final StreamInfo info) {
		radio.showTrackInfo(item, info);
	}
}
