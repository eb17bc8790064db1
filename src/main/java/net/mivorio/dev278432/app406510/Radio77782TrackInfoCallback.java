/*
 * Handles a TrackInfo lookup result for one AudioItem: closes dialog 3 and clears the pending
 * request. It fills the track info fields from the result, or with empty strings when it is null,
 * then saves list state and opens dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio77782TrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Radio77782 radio;

	Radio77782TrackInfoCallback(Radio77782 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.clearPendingTrackInfo();
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.saveListState();
		radio.showDialog(2);
	}
}
