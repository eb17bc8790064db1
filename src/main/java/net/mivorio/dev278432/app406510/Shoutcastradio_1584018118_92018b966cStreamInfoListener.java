/*
 * Passes a stream-info lookup result for one audio item back to the activity, where a result goes
 * to showTrackInfo together with the item.
 */
package net.mivorio.dev278432.app406510;

final class Shoutcastradio_1584018118_92018b966cStreamInfoListener implements StreamInfoTask.ResultListener {
	final Shoutcastradio_1584018118_92018b966c radio;
	final  AudioItem item;

	Shoutcastradio_1584018118_92018b966cStreamInfoListener(Shoutcastradio_1584018118_92018b966c activity, AudioItem item)
	{
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only the no-page and bad-page codes store the url argument in lastBadHtml.
		if (errorCode == StreamInfoTask.ERROR_NO_PAGE || errorCode == StreamInfoTask.ERROR_BAD_PAGE)
			this.radio.lastBadHtml = url;
	}

	@Override
	public final void onStreamInfo(final StreamInfo info)
	{
		this.radio.showTrackInfo(this.item, info);
	}
};
