package net.mivorio.dev278432.app406510;

/**
 * Receives the stream info looked up for a track.
 */
final class Radio140767StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio140767 radio;
	final AudioItem item;

	Radio140767StreamInfoListener(Radio140767 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the html. All other error codes are ignored.
		if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
			// Remember the html of this error
			radio.lastBadHtml = html;
			return;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {
		// The result is handed to radio together with the item this lookup was started for.
		radio.showTrackInfo(item, result);
	}
}
