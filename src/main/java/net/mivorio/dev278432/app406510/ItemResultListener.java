package net.mivorio.dev278432.app406510;

final class ItemResultListener
	implements StreamInfoTask.ResultListener {
	ItemResultListener(Radio77702 radio,
										 AudioItem item) {
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void onStreamInfo(StreamInfo trackInfo)
	{
		radio.showTrackInfo(item, trackInfo);
	}


	@Override
	public final void onError(String html,
										 int result)
	{
		// Only result codes -3 and -1 keep the HTML in lastBad7Html. All other codes are ignored.
		if (result != -3 && result != -1)
			return;
		radio.lastBad7Html = html;
	}

	final Radio77702 radio;
	final AudioItem item;
}
