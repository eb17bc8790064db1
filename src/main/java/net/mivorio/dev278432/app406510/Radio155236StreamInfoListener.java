/*
 * Hands a stream info result for the held AudioItem to Radio155236.showTrackInfo. On error it
 * keeps the returned html in lastBadHtml only for ERROR_NO_PAGE or ERROR_BAD_PAGE, and does
 * nothing for any other code.
 */
package net.mivorio.dev278432.app406510;

final class Radio155236StreamInfoListener implements StreamInfoTask.ResultListener {
	
	final Radio155236 radio;
	
	final AudioItem item;
	
    Radio155236StreamInfoListener(Radio155236 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

	@Override
	public final void onError(String html, int code) {
        if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
            this.radio.lastBadHtml = html;
        }
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
        this.radio.showTrackInfo(item, streamInfo);
	}
}
