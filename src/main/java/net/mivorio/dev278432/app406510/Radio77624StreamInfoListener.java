/*
 * Routes a StreamInfoTask result for one item: success calls radio.showTrackInfo, and two error
 * codes keep the response text in lastBadHtml.
 */
package net.mivorio.dev278432.app406510;

final class Radio77624StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio77624 radio ;
	final AudioItem item;

	@Override
	public final void onError(String res, int responseCode) {
		// Only these codes store the text, replacing any earlier value; others are ignored.
		if (responseCode == StreamInfoTask.ERROR_NO_PAGE
				|| responseCode == StreamInfoTask.ERROR_BAD_PAGE)
			this.radio.lastBadHtml = res;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		this.radio.showTrackInfo(
				this.item, streamInfo);
	}

	Radio77624StreamInfoListener(final Radio77624 a,
			final AudioItem item) {
		super();
		this.radio = a;
		this.item = item;
	}
}
