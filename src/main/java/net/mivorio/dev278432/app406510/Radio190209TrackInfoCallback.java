/*
 * Applies a track info lookup result for a captured item. It removes dialog 3, clears the old
 * info, fills the fields, updates them and opens dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio190209TrackInfoCallback implements TrackInfoCallback {
	Radio190209TrackInfoCallback(final Radio190209 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	final Radio190209 radio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo result) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year so values from an earlier track are not
		// shown.
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
