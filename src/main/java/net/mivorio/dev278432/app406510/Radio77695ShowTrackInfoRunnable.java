/*
 * Opens dialog 2 for an AudioItem on Radio77695 using only the item's title and description; the
 * artist, album, year and shoutcast fields are set to empty strings.
 */
package net.mivorio.dev278432.app406510;

final class Radio77695ShowTrackInfoRunnable implements Runnable {
	final Radio77695 radio;
	final AudioItem item;

	Radio77695ShowTrackInfoRunnable(Radio77695 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// Called before the fields are written, and fillTrackInfoFields follows once they are all
		// set.
		radio.updateTrackInfoView();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.fillTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
