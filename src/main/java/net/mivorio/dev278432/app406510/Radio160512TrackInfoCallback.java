/*
 * Removes dialog 3, fills the radio's track info from the item's title and description plus the
 * artist, album and year of the TrackInfo, then shows dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio160512TrackInfoCallback implements TrackInfoCallback {
	final Radio160512 radio;
	final AudioItem item;
	Radio160512TrackInfoCallback(Radio160512 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo tinfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (tinfo != null) {
			radio.trackInfoArtist = tinfo.artist;
			radio.trackInfoAlbum = tinfo.album;
			radio.trackInfoYear = tinfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		// Called after the fields are set, whereas the refresh task prepares the dialog before
		// filling them.
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}

}
