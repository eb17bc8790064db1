/*
 * Receives a stream info lookup result for one item. A result goes to radio.showTrackInfo, and an
 * error only records its text.
 */
package net.mivorio.dev278432.app406510;

final class Radio121361StreamInfoListener implements StreamInfoTask.ResultListener
{
	final Radio121361 radio;
	
	final AudioItem item;
	
	Radio121361StreamInfoListener(Radio121361 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onError(String msg, int errorType)
	{
		if (errorType == StreamInfoTask.ERROR_NO_PAGE
		|| errorType == StreamInfoTask.ERROR_BAD_PAGE)
			radio.lastBadHtml = msg;
	}

	@Override
	public final void onStreamInfo(StreamInfo si)
	{
		radio.showTrackInfo(item, si);
	}
}
