/*
 * Copies a finished lookup for one item into Radio137218's track-info fields. It then calls
 * updateTrackInfoFields, sets showingTrackInfo, calls prepareTrackInfoDialog and shows dialog 2,
 * having first removed dialog 3. Title and description always come from the item.
 */
package net.mivorio.dev278432.app406510;

final class Radio137218TrackInfoCallback implements TrackInfoCallback {
	final Radio137218 radio;
	final AudioItem item;

	Radio137218TrackInfoCallback(Radio137218 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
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
		radio.updateTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
