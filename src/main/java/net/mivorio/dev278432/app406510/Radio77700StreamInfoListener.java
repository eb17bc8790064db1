/*
 * Receives a StreamInfoTask outcome for one AudioItem on Radio77700: on success showTrackInfo gets
 * the StreamInfo, and on the two page errors the message is saved in lastBadHtml.
 */
package net.mivorio.dev278432.app406510;

final class Radio77700StreamInfoListener implements StreamInfoTask.ResultListener {

	private final Radio77700 radio;
	private final AudioItem item;

	Radio77700StreamInfoListener(Radio77700 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    @Override
	public final void onError(String message, int status) {
		if (status == StreamInfoTask.ERROR_NO_PAGE || status == StreamInfoTask.ERROR_BAD_PAGE) {
			radio.lastBadHtml = message;
		}
	}

    @Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}
}
