/*
 * Passes StreamInfoTask results to the Radio77782 screen: stream info is shown for the stored
 * AudioItem, and for error codes -3 and -1 the returned html is kept in lastBadHtml.
 */
package net.mivorio.dev278432.app406510;

final class Radio77782StreamInfoListener implements StreamInfoTask.ResultListener {
	final AudioItem item;
	final Radio77782 radio;

	Radio77782StreamInfoListener(Radio77782 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int error) {
		// only these error codes come with page content worth keeping
		switch(error) {
			case -3:
			case -1:
				radio.lastBadHtml = html;
				break;
			default:
				break;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}
}
