/*
 * Shows Radio137217's track-info dialog using only the item. It removes dialog 3, calls
 * clearTrackInfo and prepareTrackInfoDialog, takes title and description from the item and blanks
 * the other four fields. Then it refreshes the views and shows dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio137217ShowTrackInfoRunnable implements Runnable {
	final Radio137217 radio;
	final AudioItem item;
	Radio137217ShowTrackInfoRunnable(Radio137217 radio, AudioItem item) {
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
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
