/*
 * Sends a stream info result with the held item to Radio159615.showTrackInfo. An error stores the
 * html in lastBadHtml only for ERROR_NO_PAGE or ERROR_BAD_PAGE; all other codes are dropped.
 */
package net.mivorio.dev278432.app406510;

final class Radio159615StreamInfoListener implements StreamInfoTask.ResultListener
{
    final Radio159615 radio;
	final AudioItem item;

	Radio159615StreamInfoListener(Radio159615 radio, AudioItem item)
	{
		this.radio = radio;
        this.item = item;
	}

	@Override
	public final void onError(String html, int status)
	{
		if (status == StreamInfoTask.ERROR_NO_PAGE || status == StreamInfoTask.ERROR_BAD_PAGE)
			this.radio.lastBadHtml = html;
	}

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		this.radio.showTrackInfo(this.item, info);
	}

}
