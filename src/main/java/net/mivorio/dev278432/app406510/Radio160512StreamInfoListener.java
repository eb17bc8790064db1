/*
 * Passes stream info results to the radio: a success shows the item's track info together with
 * them, and an error may store the returned text in lastBadHtml.
 */
package net.mivorio.dev278432.app406510;

final class Radio160512StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio160512 radio;
	final AudioItem item;
	Radio160512StreamInfoListener(Radio160512 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int responseCode) {
		// only the response codes -3 and -1 keep the returned text
		if (responseCode == StreamInfoTask.ERROR_NO_PAGE
				|| responseCode == StreamInfoTask.ERROR_BAD_PAGE) {
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo si) {
		radio.showTrackInfo(item, si);
	}

}
