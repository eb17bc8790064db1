package net.mivorio.dev278432.app406510;

/**
 * Stream info for the item is handed to the track-info load for that same item.
 */
final class Radio257578StreamInfoListener implements StreamInfoTask.ResultListener
{
	final Radio257578 this$0;
	final AudioItem val$item;
	
	Radio257578StreamInfoListener(Radio257578 paramRadio257578, AudioItem paramAudioItem)
	{
		this$0 = paramRadio257578;
		val$item = paramAudioItem;
	}
	
	@Override
	public final void onError(String html, int bitMask)
	{
	    // Only bit masks -3 and -1 keep the HTML in lastBadHtml. Any other value is ignored.
	    if ((bitMask == -3) || (bitMask == -1)) {
	      this$0.lastBadHtml = html;
	    }

	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
	    this$0.startTrackInfoLoad(val$item, streamInfo);
	}
}
