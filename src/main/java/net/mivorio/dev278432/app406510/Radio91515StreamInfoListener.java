/*
 * Passes a StreamInfoTask outcome for one item to Radio91515: success calls showTrackInfo with
 * that item, and ERROR_NO_PAGE or ERROR_BAD_PAGE records the url.
 */
package net.mivorio.dev278432.app406510;

final class Radio91515StreamInfoListener implements StreamInfoTask.ResultListener {
	
	final AudioItem item;
	final Radio91515 owner;

	Radio91515StreamInfoListener(Radio91515 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onError(String url, int result) {
		// Only results -3 and -1 record the url. Other codes leave lastBadUrl unchanged.
		if (result == StreamInfoTask.ERROR_NO_PAGE || result == StreamInfoTask.ERROR_BAD_PAGE) {
			owner.lastBadUrl = url;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		// Uses the item fixed at construction.
		owner.showTrackInfo(item, info);
	}

}
