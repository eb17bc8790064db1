/*
 * Fills the activity's track-info fields from the result and the item, then removes dialog 3 and
 * shows dialog 2. It always takes the title and description from the item and clears the shoutcast
 * field.
 */
package net.mivorio.dev278432.app406510;

/**
 * Radio77693 track info loaded callback
 *
 */
final class Radio77693TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Radio77693 radio;
	final AudioItem item;

	Radio77693TrackInfoLoadedCallback(final Radio77693 radio,
			 				final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if(ti != null) {
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
