/*
 * Forwards a StreamInfoTask result for its audio item to the radio's showTrackInfoAsync. On either
 * the no-page or the bad-page error code it stores the reported string in the radio's lastBadHtml,
 * and every other error code is dropped.
 */
package net.mivorio.dev278432.app406510;

/**
 * Receives the stream info results for an audio item
 */
final class Radio86590StreamInfoListener implements StreamInfoTask.ResultListener
{
	final Radio86590 radio;
	final AudioItem item;

	Radio86590StreamInfoListener(Radio86590 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String mediaUrl, int code)
	{
		if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE)
		{
			radio.lastBadHtml = mediaUrl;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		radio.showTrackInfoAsync(item, streamInfo);
	}
}
