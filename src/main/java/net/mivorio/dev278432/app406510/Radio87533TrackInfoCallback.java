/*
 * Applies a TrackInfo lookup for one item to Radio87533 and opens dialog 2. Title and description
 * come from the item, and artist, album and year come from the lookup.
 */
package net.mivorio.dev278432.app406510;

final class Radio87533TrackInfoCallback implements TrackInfoCallback {
	
	final Radio87533 radio;
	final AudioItem item;
	
	Radio87533TrackInfoCallback(Radio87533 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// Show the track info dialog.
		radio.trackInfoTitle = item.title;
		// Null means there is no lookup data, so the three fields are set to empty strings.
		if (trackInfo == null) {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		} else {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
	
}
