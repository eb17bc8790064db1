/*
 * Forwards a successful StreamInfoTask result for one AudioItem to Radio77762.showTrackInfo, and
 * on failure may keep the html in lastBadHtml.
 */
package net.mivorio.dev278432.app406510;

final class Radio77762StreamInfoListener implements StreamInfoTask.ResultListener
{
    final Radio77762 radio;
    final AudioItem item;
	
	Radio77762StreamInfoListener(Radio77762 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
    
    @Override
    public final void onError(String html, final int errorCode)
    {
    	// Keep the response for error codes -3 and -1
    	if(errorCode == StreamInfoTask.ERROR_NO_PAGE || errorCode == StreamInfoTask.ERROR_BAD_PAGE) {
    		// Any other error code leaves lastBadHtml as it was.
    		radio.lastBadHtml = html;
    	}
    }
    
    @Override
    public final void onStreamInfo(StreamInfo si)
    {
    	radio.showTrackInfo(item, si);
    }
}
