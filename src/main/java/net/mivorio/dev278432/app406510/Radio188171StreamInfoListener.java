/*
 * Routes a stream info lookup's outcome for one item to its radio: a result goes to showTrackInfo
 * with the captured item, and some errors store the message.
 */
package net.mivorio.dev278432.app406510;

final class Radio188171StreamInfoListener implements StreamInfoTask.ResultListener {

	final Radio188171 radio;

	final AudioItem item;

	Radio188171StreamInfoListener(Radio188171 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message. All other failure codes are ignored.
		if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
			// Overwrites any earlier value.
			this.radio.lastBadHtml = message;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo response) {
		this.radio.showTrackInfo(this.item, response);
	}
}
