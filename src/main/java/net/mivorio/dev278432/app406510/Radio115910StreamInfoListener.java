/*
 * Passes one item's stream info lookup back to the radio. Success shows its track info. A no-page
 * or a bad-page error stores the given url in lastFailedUrl, and other codes are ignored.
 */
package net.mivorio.dev278432.app406510;

final class Radio115910StreamInfoListener implements StreamInfoTask.ResultListener {
	final Radio115910 radio;
	final AudioItem item;

	Radio115910StreamInfoListener(Radio115910 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int code) {
		if (code == StreamInfoTask.ERROR_NO_PAGE) {
			this.radio.lastFailedUrl = url;
		}
		if (code == StreamInfoTask.ERROR_BAD_PAGE)
			this.radio.lastFailedUrl = url;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		this.radio.showTrackInfo(this.item, streamInfo);
	}
}
