/*
 * Routes a StreamInfoTask result for one item to the Radio240455 activity: success calls
 * showTrackInfo, and some errors store the HTML in lastHtml.
 */
package net.mivorio.dev278432.app406510;

final class Radio240455StreamInfoListener
		implements StreamInfoTask.ResultListener {
	final Radio240455 outer;
	final AudioItem item;

	Radio240455StreamInfoListener(final Radio240455 radio, final AudioItem item) {
		super();
		this.outer = radio;
		this.item = item;
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		// Only these two codes keep the HTML, overwriting any earlier value; other codes are
		// dropped with no effect.
		if ((errorCode == StreamInfoTask.ERROR_NO_PAGE) || (errorCode == StreamInfoTask.ERROR_BAD_PAGE)) {
			outer.lastHtml = html;
		}
	}

	@Override
	public final void onStreamInfo(final StreamInfo info) {
		outer.showTrackInfo(item, info);
	}
}
