/*
 * Fills the Radio210152 track fields from a TrackInfo result and the item, then replaces dialog 3
 * with dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio210152TrackInfoCallback implements TrackInfoCallback {
	final Radio210152 radio;
	final AudioItem item;

	Radio210152TrackInfoCallback(Radio210152 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// With a null result, artist, album and year become empty strings instead of being read
		// from it.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.resetTrackInfoState();
		radio.showDialog(2);
	}

}
