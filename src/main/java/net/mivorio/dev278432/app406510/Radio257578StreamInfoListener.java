package net.mivorio.dev278432.app406510;

/**
 * Stream info for the item is handed to the track-info load for that same item.
 */
final class Radio257578StreamInfoListener implements StreamInfoTask.ResultListener
{
	final Radio257578 radio;
	final AudioItem item;
	
	Radio257578StreamInfoListener(Radio257578 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onError(String html, int errorCode)
	{
	    // Only error codes -3 and -1 keep the HTML in lastBadHtml. Any other value is ignored.
	    if ((errorCode == StreamInfoTask.ERROR_NO_PAGE) || (errorCode == StreamInfoTask.ERROR_BAD_PAGE)) {
	      this.radio.lastBadHtml = html;
	    }

	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
	    this.radio.startTrackInfoLoad(this.item, streamInfo);
	}
}
