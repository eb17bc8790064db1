/*
 * Receives a StreamInfoTask outcome for one AudioItem: on success the StreamInfo goes to
 * Radio77694.showTrackInfo, and on the two page errors the returned text is stored in lastBadHtml.
 */
package net.mivorio.dev278432.app406510;

final class Radio77694StreamInfoListener
	implements StreamInfoTask.ResultListener
{
	final Radio77694 radio;
	final AudioItem item;

	@Override
	public final void onError(String badHtml, int code)
	{
		if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE)
		{
			this.radio.lastBadHtml = badHtml;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		this.radio.showTrackInfo(this.item, streamInfo);
	}

	Radio77694StreamInfoListener(Radio77694 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
}
