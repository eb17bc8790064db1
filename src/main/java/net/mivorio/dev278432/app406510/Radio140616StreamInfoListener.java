package net.mivorio.dev278432.app406510;

// listener for the stream info lookup
final class Radio140616StreamInfoListener implements StreamInfoTask.ResultListener{
	final Radio140616 radio;
	final AudioItem item;

	Radio140616StreamInfoListener(final Radio140616 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String result, int error) {
		// remember the response of a failed lookup
		if (error == StreamInfoTask.ERROR_NO_PAGE || error == StreamInfoTask.ERROR_BAD_PAGE) {
			radio.lastBadHtml = result;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		// On success the lookup result is shown for the same item this listener was created with.
		radio.showTrackInfo(item, info);
	}
}
