/*
 * Passes a stream-info lookup result for one audio item back to the activity, where a result goes
 * to showTrackInfo together with the item.
 */
package net.mivorio.dev278432.app406510;

final class Shoutcastradio_1584006631_2ab9858c42StreamInfoListener implements StreamInfoTask.ResultListener {
	final Shoutcastradio_1584006631_2ab9858c42 activity;
	final AudioItem item;
	
	Shoutcastradio_1584006631_2ab9858c42StreamInfoListener(Shoutcastradio_1584006631_2ab9858c42 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onError(String message, int code) {
		// Only the no-page and bad-page codes store the message in lastBadHtml; other codes are
		// dropped.
		if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
			activity.lastBadHtml = message;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		activity.showTrackInfo(item, streamInfo);
	}
}
