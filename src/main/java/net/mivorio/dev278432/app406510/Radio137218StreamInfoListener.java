/*
 * Routes the result of a stream info lookup for one item. A result goes with that item to
 * Radio137218.showTrackInfo. Only the no-page and bad-page errors leave a trace, and every other
 * code is ignored.
 */
package net.mivorio.dev278432.app406510;

final class Radio137218StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio137218 radio;
	final AudioItem item;

	Radio137218StreamInfoListener(Radio137218 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int status) {
		if (status == StreamInfoTask.ERROR_NO_PAGE || status == StreamInfoTask.ERROR_BAD_PAGE) {
			// Remember the URL reported with these statuses
			radio.lastFailedUrl = url;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}
}
