/*
 * Passes stream info straight to radio.showTrackInfo. On an error it keeps the response in
 * lastBadHtml only for the no-page and bad-page status codes and ignores every other code.
 */
package net.mivorio.dev278432.app406510;

/**
 * Track info async task result listener
 *
 */
final class Radio77693TrackInfoResultListener implements StreamInfoTask.ResultListener {

	final Radio77693 radio;
	final AudioItem item;

	Radio77693TrackInfoResultListener(final Radio77693 radio,
			 				final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo info) {
		radio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(final String response, final int statusCode) {
        if(statusCode == StreamInfoTask.ERROR_NO_PAGE
				|| statusCode == StreamInfoTask.ERROR_BAD_PAGE) {
        	radio.lastBadHtml = response;	
        }
    }
}
