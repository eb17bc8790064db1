package net.mivorio.dev278432.app406510;

/**
 * Shows the track info dialog once the track info has been loaded.
 */
final class Radio140767TrackInfoCallback implements TrackInfoCallback {
	final Radio140767 radio;
	final AudioItem item;

	Radio140767TrackInfoCallback(Radio140767 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Close the progress dialog (id 3) and tidy up
		radio.removeDialog(Radio140767.DIALOG_GET_TRACK_INFO);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// Without track info, artist, album and year are blanked rather than left from an earlier
		// track.
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} else {
			// No track info
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for this path, whether or not a result arrived.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		// The dialog is prepared after the fields are set and before dialog 2 is shown.
		radio.prepareTrackInfoDialog();
		// Show the track info dialog (id 2)
		radio.showDialog(Radio140767.DIALOG_TRACK_INFO);
	}
}
