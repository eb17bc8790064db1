/*
 * Passes a stream info lookup for one captured audio item back to the radio. A result opens the
 * track info display, and certain failures keep the returned page text.
 */
package net.mivorio.dev278432.app406510;

final class Radio170532StreamInfoListener implements StreamInfoTask.ResultListener {

	final Radio170532 radio;
	final AudioItem item;

	Radio170532StreamInfoListener(Radio170532 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String badHtml, int errorCode) {
		// Only the no-page and bad-page errors store badHtml; any other code leaves lastBadHtml
		// unchanged.
		if(errorCode == StreamInfoTask.ERROR_NO_PAGE || errorCode == StreamInfoTask.ERROR_BAD_PAGE) {
			radio.lastBadHtml = badHtml;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

}
