package net.mivorio.dev278432.app406510;

final class Radio87533StreamInfoListener implements StreamInfoTask.ResultListener {
	
	final Radio87533 radio;
	final AudioItem item;

	Radio87533StreamInfoListener(Radio87533 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int result) {				
		// The html is kept only for results -3 and -1; other results leave lastInfoUrl unchanged.
		if (result == StreamInfoTask.ERROR_NO_PAGE || result == StreamInfoTask.ERROR_BAD_PAGE) {
			radio.lastInfoUrl = html;
		}
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}
	
}
