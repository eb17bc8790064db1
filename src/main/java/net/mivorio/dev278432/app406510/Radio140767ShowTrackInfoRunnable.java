package net.mivorio.dev278432.app406510;

/**
 * Fallback when no track info is available: the dialog shows only the item's title and
 * description.
 */
final class Radio140767ShowTrackInfoRunnable implements Runnable {
	final Radio140767 radio;
	final AudioItem item;

	Radio140767ShowTrackInfoRunnable(Radio140767 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Close the progress dialog (id 3) and tidy up
		radio.removeDialog(Radio140767.DIALOG_GET_TRACK_INFO);
		radio.clearTrackInfo();
		// Unlike the loaded-info path, the dialog is prepared here before the fields are filled.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		// Show the track info dialog (id 2)
		radio.showDialog(Radio140767.DIALOG_TRACK_INFO);
	}
}
