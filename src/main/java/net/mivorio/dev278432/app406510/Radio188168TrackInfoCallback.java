/*
 * Handles a track info lookup result for a captured item. It removes dialog 3, cancels the timer,
 * fills the fields, updates the views and then opens dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio188168TrackInfoCallback implements TrackInfoCallback {
    final Radio188168 radio;
    final AudioItem item;

    Radio188168TrackInfoCallback(Radio188168 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		radio.removeDialog(3);
        radio.cancelTimer();
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year so an earlier track's values are not shown.
		if(trackinfo != null) {
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
        // Unlike the runnable path, the dialog timer starts here only after the fields are set,
        // just before dialog 2 opens.
        radio.startDialogTimer();
		radio.showDialog(2);
	}
}
