package net.mivorio.dev278432.app406510;

/**
 * Receives the result of the track info check for an audio item.
 */
final class Radio188168StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio188168 radio;
	final AudioItem item;
	
    Radio188168StreamInfoListener(Radio188168 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 store the HTML. Other codes leave the previous lastBadHtml in
		// place.
		if(code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE)
			radio.lastBadHtml = html;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo) {
		radio.showTrackInfo(item, streaminfo);
	}
}
