/*
 * Shows Radio137218's track-info dialog using only the item. After removing dialog 3 and calling
 * clearTrackInfo and prepareTrackInfoDialog, it sets title and description from the item and
 * blanks artist, album, year and shoutcast. Then it updates the fields and shows dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio137218ShowTrackInfoRunnable implements Runnable {
	final Radio137218 radio;
	final AudioItem item;

	Radio137218ShowTrackInfoRunnable(Radio137218 radio, AudioItem item) {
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
