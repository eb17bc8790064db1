/*
 * Receives a TrackInfo lookup result for one AudioItem on Radio78295 and shows it in dialog 2.
 * Title and description always come from the item, and artist, album and year come from the
 * result.
 */
package net.mivorio.dev278432.app406510;

final class Radio78295TrackInfoDialogCallback implements TrackInfoCallback {
    final Radio78295 radio;
    final AudioItem item;
	
    Radio78295TrackInfoDialogCallback (Radio78295 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. The fields are set before applyTrackInfo
		// reads them.
		radio.removeDialog(3);
		radio.onTrackInfoRequestFinished();
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so an earlier track's values are not shown.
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
		radio.applyTrackInfo();
		radio.showingTrackInfo = true;
    	radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
	

}
