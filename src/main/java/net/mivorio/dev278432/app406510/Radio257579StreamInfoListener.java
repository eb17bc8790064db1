/*
 * Routes a StreamInfoTask result for one item: success goes to radio.showTrackInfo, and two error
 * codes keep the HTML in lastBadHtml.
 */
package net.mivorio.dev278432.app406510;

final class Radio257579StreamInfoListener implements StreamInfoTask.ResultListener 
{
	final Radio257579 radio;
	final AudioItem item;
	
	Radio257579StreamInfoListener(Radio257579 radio, AudioItem item) 
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int errorCode) 
	{
		// Remember the HTML result for these error codes
		if (errorCode==StreamInfoTask.ERROR_NO_PAGE || errorCode==StreamInfoTask.ERROR_BAD_PAGE)
		{
			// Overwrites any earlier value; other codes leave lastBadHtml unchanged.
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) 
	{
		radio.showTrackInfo(item, streamInfo);
	}
}
