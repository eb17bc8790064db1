package net.mivorio.dev278432.app406510;

final class Radio77694StreamInfoListener
	implements StreamInfoTask.ResultListener
{
	final Radio77694 this$0;
	final AudioItem val$item;

	@Override
	public final void onError(String badHtml, int code)
	{
		// Only codes -3 and -1 keep the HTML in lastBadHtml. Every other code is ignored.
		if (code == -3 || code == -1)
		{
			this$0.lastBadHtml = badHtml;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		this$0.showTrackInfo(val$item, streamInfo);
	}

	Radio77694StreamInfoListener(Radio77694 radio, AudioItem audioitem)
	{
		this$0 = radio;
		val$item = audioitem;
	}
}
