/*
 * Routes a StreamInfoTask result for one item: success calls showTrackInfo on the radio, and two
 * codes store the HTML.
 */
package net.mivorio.dev278432.app406510;

final class Radio77673StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio77673 outer;
	final AudioItem item;

	Radio77673StreamInfoListener(Radio77673 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}

	@Override
	public final void onError(String s, int code) {
		// Only these codes keep s, replacing any earlier value.
		if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
			outer.lastBadHtml = s;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo) {
		outer.showTrackInfo(this.item, streaminfo);
	}
}
