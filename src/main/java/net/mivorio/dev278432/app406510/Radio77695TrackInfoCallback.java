/*
 * Writes a track-info lookup result for one AudioItem into Radio77695's fields and opens dialog 2.
 * After the fields are set, it calls fillTrackInfoFields and then updateTrackInfoView.
 */
package net.mivorio.dev278432.app406510;

final class Radio77695TrackInfoCallback implements TrackInfoCallback {
	final Radio77695 radio;
	final AudioItem item;

	Radio77695TrackInfoCallback(Radio77695 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null track leaves the artist, album and year fields empty.
		if (track != null) {
			radio.trackInfoArtist = track.artist;
			radio.trackInfoAlbum = track.album;
			radio.trackInfoYear = track.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.fillTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoView();
		radio.showDialog(2);
	}
}
