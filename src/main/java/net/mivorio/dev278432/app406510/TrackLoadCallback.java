/*
 * Passes stream info for item to owner.showTrackInfo. On a no-page or bad-page error it keeps the
 * returned HTML in owner.lastBadHtml and ignores any other error code.
 */
package net.mivorio.dev278432.app406510;

final class TrackLoadCallback implements StreamInfoTask.ResultListener {
	final Radio188164 owner;
	final AudioItem item;
	
	TrackLoadCallback(Radio188164 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String html, int error) {
		if (error == StreamInfoTask.ERROR_NO_PAGE || error == StreamInfoTask.ERROR_BAD_PAGE) {
			owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}
}
