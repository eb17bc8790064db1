/*
 * Returns a stream info lookup for one captured item to the radio. A result goes to showTrackInfo,
 * and certain failures keep the returned text.
 */
package net.mivorio.dev278432.app406510;

final class Radio190209StreamInfoListener implements StreamInfoTask.ResultListener {
	Radio190209StreamInfoListener(final Radio190209 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	final Radio190209 radio;
	final AudioItem item;

	@Override
	public final void onError(final String result, final int code) {
		// Only the no-page and bad-page codes store the result in lastBadHtml; every other code is
		// ignored.
		if ((code == StreamInfoTask.ERROR_NO_PAGE) || (code == StreamInfoTask.ERROR_BAD_PAGE)) {
			this.radio.lastBadHtml = result;
		}
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}
}
