package net.mivorio.dev278432.app406510;

final class Radio188171StreamInfoListener implements StreamInfoTask.ResultListener {

	final Radio188171 this$0;

	final AudioItem val$item;

	Radio188171StreamInfoListener(Radio188171 radio188171, AudioItem audioitem) {
		this$0 = radio188171;
		val$item = audioitem;
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message. All other failure codes are ignored.
		if (code == -3 || code == -1) {
			this$0.lastBadHtml = message;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo response) {
		this$0.showTrackInfo(val$item, response);
	}
}
