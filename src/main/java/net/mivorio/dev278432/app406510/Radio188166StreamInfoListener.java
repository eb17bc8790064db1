package net.mivorio.dev278432.app406510;

final class Radio188166StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio188166 owner;
	final AudioItem track;
	Radio188166StreamInfoListener(Radio188166 radio, AudioItem item) {
		this.owner = radio;
		this.track = item;
	}

	@Override
	public final void onError(String url, int errorType) {
		// Only error types -3 and -1 store url as the owner's lastCheckedUrl. Other errors are
		// ignored.
		if (errorType == StreamInfoTask.ERROR_NO_PAGE || errorType == StreamInfoTask.ERROR_BAD_PAGE)
			owner.lastCheckedUrl = url;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		owner.showTrackInfo(track, info);
	}
}
