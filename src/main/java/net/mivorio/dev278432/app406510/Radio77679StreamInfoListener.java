/*
 * Forwards a successful StreamInfoTask result for one AudioItem to Radio77679.showTrackInfo, and
 * on failure may keep the returned text in lastBadHtml.
 */
package net.mivorio.dev278432.app406510;

final class Radio77679StreamInfoListener implements StreamInfoTask.ResultListener {

    final Radio77679 radio;

	final AudioItem item;

    Radio77679StreamInfoListener(Radio77679 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
   }

	@Override
	public final void onError(String html, int code) {
        // keep the response for codes -1 and -3
        if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
        	// The text is stored only for the two page errors; any other code leaves the earlier
        	// value in place.
        	radio.lastBadHtml = html;
        }
		
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
		
	}

}
