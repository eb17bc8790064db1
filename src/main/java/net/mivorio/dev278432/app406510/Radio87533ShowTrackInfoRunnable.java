/*
 * Shows dialog 2 for one audio item without lookup data: it clears the radio's track info, fills
 * title and description from the item, blanks the other fields, then shows the dialog.
 */
package net.mivorio.dev278432.app406510;

final class Radio87533ShowTrackInfoRunnable implements Runnable {
	
	final Radio87533 radio;
	final AudioItem item;

	Radio87533ShowTrackInfoRunnable(Radio87533 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
}
