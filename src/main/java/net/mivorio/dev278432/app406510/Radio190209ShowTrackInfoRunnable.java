/*
 * Replaces dialog 3 with dialog 2 on the given Radio190209. It shows only the item's title and
 * description, and sets artist, album, year and shoutcast to empty strings.
 */
package net.mivorio.dev278432.app406510;

final class Radio190209ShowTrackInfoRunnable implements Runnable {
	Radio190209ShowTrackInfoRunnable(final Radio190209 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	final Radio190209 radio;
	final AudioItem item;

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
		// Set after the fields are updated and before dialog 2 opens.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
