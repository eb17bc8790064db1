/*
 * Handles a track info lookup result for a captured item. It closes the metadata dialog, copies
 * the item's title and description plus any looked-up artist, album and year into the radio, then
 * opens the track info dialog.
 */
package net.mivorio.dev278432.app406510;

final class Radio170532TrackInfoCallback implements TrackInfoCallback {

	final Radio170532 radio;
	final AudioItem item;

	Radio170532TrackInfoCallback(Radio170532 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
	    radio.removeDialog(Radio170532.DIALOG_METADATA);
	    radio.clearTrackInfo();
	    radio.trackInfoTitle = item.title;
	    // A null result blanks artist, album and year, so an earlier track's values are not shown.
	    if(trackInfo != null) {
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
	    radio.resetTrackInfoScroll();
	    // The flag is set before showDialog, so it is already true when the dialog opens.
	    radio.showingTrackInfo = true;
	    radio.prepareTrackInfoDialog();
	    radio.showDialog(Radio170532.DIALOG_TRACK_INFO);
	}

}
