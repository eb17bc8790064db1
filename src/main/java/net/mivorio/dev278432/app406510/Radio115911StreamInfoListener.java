/*
 * Receives the outcome of a stream info lookup for one item. A result goes to the owner to build
 * the track info dialog. An error only records the page text.
 */
package net.mivorio.dev278432.app406510;

final class Radio115911StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio115911 owner;
	final AudioItem item;

	Radio115911StreamInfoListener(Radio115911 radio, AudioItem item) {
		this.owner = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code) {
		// Keep the response text for these error codes.
		if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
			// Other error codes leave lastBadHtml unchanged, so it may still hold text from an
			// earlier failure.
			owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo) {
		Radio115911.showTrackInfoDialog(owner, this.item, streaminfo);
	}
}
