/*
 * Relays a stream info lookup for one captured item to the radio. A result goes to showTrackInfo,
 * and only certain failures keep the response body.
 */
package net.mivorio.dev278432.app406510;

final class Radio210152StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio210152 radio;
	final AudioItem item;

	Radio210152StreamInfoListener(Radio210152 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onError(String responseBody, int errorCode) {
		// Keep the response for troubleshooting
		if (errorCode == StreamInfoTask.ERROR_NO_PAGE
				|| errorCode == StreamInfoTask.ERROR_BAD_PAGE) {
			radio.lastBadHtml = responseBody;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		// The item comes from the constructor, so each listener serves exactly one audio item.
		radio.showTrackInfo(item, streamInfo);
	}

}
