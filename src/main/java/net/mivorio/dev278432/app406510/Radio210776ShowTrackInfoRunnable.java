/*
 * Fills the radio's track info fields from one AudioItem, with artist, album, year and shoutcast
 * blank, then swaps dialog 3 for dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio210776ShowTrackInfoRunnable implements Runnable {
	final Radio210776 radio;
	final AudioItem item;

	Radio210776ShowTrackInfoRunnable(final Radio210776 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		// setTrackInfo runs before any field is written here, while Radio210776TrackInfoCallback
		// calls it only after the fields and flag are set.
		radio.setTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoContent();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
