/*
 * Receives StreamInfoTask results for one AudioItem: a StreamInfo opens the owner's track info
 * dialog for that item, while a no-page or bad-page error stores the response text on the owner,
 * and other errors are ignored.
 */
package net.mivorio.dev278432.app406510;

final class Radio77778TrackInfoResultListener implements StreamInfoTask.ResultListener {
	// Fields
	final Radio77778 	owner;
	final AudioItem 	item;

	// Methods
	Radio77778TrackInfoResultListener(Radio77778 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Keep the response text for error codes -3 and -1
		if ((errorCode == StreamInfoTask.ERROR_NO_PAGE) || (errorCode == StreamInfoTask.ERROR_BAD_PAGE)) {
			owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo si) {
		owner.showTrackInfoDialog(item, si);
	}
}
