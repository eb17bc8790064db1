/*
 * Routes a stream info lookup for one AudioItem back to Radio130592: results go to showTrackInfo,
 * and failures may keep the raw HTML.
 */
package net.mivorio.dev278432.app406510;

final class Radio130592StreamInfoListener implements StreamInfoTask.ResultListener {
    
	final Radio130592 radio;
	
    final AudioItem audioItem;

    Radio130592StreamInfoListener(Radio130592 radio, AudioItem audioItem) {
    	this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 store the returned html on the activity. Other codes are ignored.
        if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
        	radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
    	// The item passed on is the one fixed at construction.
    	radio.showTrackInfo(this.audioItem, streamInfo);
    }
}
