/*
 * Receives StreamInfoTask results for one AudioItem and passes them to a Radio78295: stream info
 * goes to showTrackInfo, and page text from two error codes is kept in lastHtml.
 */
package net.mivorio.dev278432.app406510;

final class Radio78295StreamInfoResultListener implements StreamInfoTask.ResultListener {
    final Radio78295 radio;
    final AudioItem item;
	
    Radio78295StreamInfoResultListener (Radio78295 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onError(final String html, final int responseCode) {
		// Any other error code leaves lastHtml unchanged.
		if ((responseCode == StreamInfoTask.ERROR_NO_PAGE) ||
				(responseCode == StreamInfoTask.ERROR_BAD_PAGE)) {
			radio.lastHtml = html;
		}
	}
	
    @Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		radio.showTrackInfo (this.item, streamInfo);
	}
	
}
